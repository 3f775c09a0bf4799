package com.elvania.imenu4u.pos.commonapp.localservice;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.util.URLUtil;

public class MiscService extends CommonLocalService {

    public MiscService(Context context) {
        super(context);
    }

    /** The cloud server URL stored at activation, ending with "/"; "" when not activated. */
    public String getBaseUrl() {
        return URLUtil.getServerURL(context);
    }
}
