/*
 * Updates a waiter's login status in local storage and then broadcasts the new status to connected
 * devices. logoutWaiter is the "N" case, which UserMediator.logoutUser calls for waiter devices.
 */
package com.elvania.syncserver.localsync.mediators;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.localservice.LocalWaiterService;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.imenu4u.pos.commonapp.util.AppLoggingUtility;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.syncserver.localsync.and.SyncServerMessageProcessor;

import org.json.JSONObject;

public class WaiterMediator extends CommonMediator {

    public WaiterMediator(Context context) {
        super(context);
    }

    public void updateWaiterLoginStatus(int waiterId, String status) {
        LocalWaiterService wtService = new LocalWaiterService(context);
        // The local update runs first and is not undone if building or sending the broadcast
        // fails.
        wtService.updateWaiterLoginStatus(waiterId, status);

        try{
            JSONObject json = createJsonRequestObject(RestoAppCache.getAppConfig(context));
            json.put("waiterId", waiterId);
            json.put("actStatus", status);

            SyncServerMessageProcessor smProcessor = SyncServerMessageProcessor.getInstance(context);
            // The broadcast passes the waiter's own device id, built from "WT" and waiterId, as
            // the fourth argument. Any Throwable is logged and swallowed.
            String deviceId = AndroidAppUtil.getDeviceId("WT", waiterId);
            smProcessor.syncMessageToAllDevices(json, "a1040", "s4036", deviceId);
        }catch(Throwable e){
            AppLoggingUtility.logError(context, e, " updateWaiterLoginStatus: "+e.getLocalizedMessage());
        }
    }

    public void logoutWaiter(int waiterId) {
        this.updateWaiterLoginStatus(waiterId, "N");
    }
}
