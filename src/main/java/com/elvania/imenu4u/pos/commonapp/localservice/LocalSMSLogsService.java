package com.elvania.imenu4u.pos.commonapp.localservice;

import android.content.Context;

/** SMS logs. */
public class LocalSMSLogsService extends CommonLocalService {

    public LocalSMSLogsService(Context context) {
        super(context);
    }

    /** Nothing to delete: this server keeps no SMS log; SMS states live on the orders, deleted with them. */
    public void deleteSMSLogs() {
    }
}
