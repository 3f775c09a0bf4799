package com.elvania.imenu4u.pos.commonapp.localservice;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.imenu4u.pos.commonapp.vo.AppConfigData;

/** The user this sync server acts as (from the app config). */
public class LocalUserService extends CommonLocalService {

    public LocalUserService(Context context) {
        super(context);
    }

    /** The name this server shows in the device list; "" before activation. */
    public String getCurrentUserName() {
        AppConfigData config = RestoAppCache.getAppConfig(context);
        return config != null && config.getUserName() != null ? config.getUserName() : "";
    }
}
