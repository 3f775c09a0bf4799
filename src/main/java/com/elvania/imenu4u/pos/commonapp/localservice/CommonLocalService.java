package com.elvania.imenu4u.pos.commonapp.localservice;

import android.content.Context;

/**
 * Base of the local (on-device database) services.
 */
public class CommonLocalService {

    protected Context context;

    public CommonLocalService(Context context) {
        this.context = context;
    }
}
