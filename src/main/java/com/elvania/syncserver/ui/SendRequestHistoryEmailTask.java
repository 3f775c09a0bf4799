/*
 * Uploads the last seven days of local API request history to the cloud, doing the work in
 * doInBackground off the main thread and returning no result.
 */
package com.elvania.syncserver.ui;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.task.CommonAsynkTask;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalApiRequestHistoryService;

public class SendRequestHistoryEmailTask extends CommonAsynkTask {

    public SendRequestHistoryEmailTask(Context context) {
        super(context);
    }

    @Override
    protected Void doInBackground(Void... params) {
        LocalApiRequestHistoryService apiReqHistoryService = new LocalApiRequestHistoryService(appContext);
        apiReqHistoryService.uploadLast7DaysReqHistoryToCloud();
        return null;
    }
}
