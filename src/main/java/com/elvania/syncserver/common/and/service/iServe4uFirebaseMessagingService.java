/*
 * Receives Firebase Cloud Messaging callbacks and ignores them until the device is activated. Each
 * message writes an audit entry and, when it carries a data payload, is passed to
 * RestoAppSyncProcessor. A new token is passed to LocalAppService.updateGCMRegKey.
 */
package com.elvania.syncserver.common.and.service;

import com.elvania.imenu4u.pos.commonapp.localservice.LocalAppService;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalDeviceAuditService;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class iServe4uFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG=iServe4uFirebaseMessagingService.class.getSimpleName()+": ";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
    	 if(!AndroidAppUtil.isDeviceActivated(getApplicationContext()))
    		 return;

         new LocalDeviceAuditService(getApplicationContext()).createDeviceAuditEntry("FCM onMessageReceived called.", "M", "P");

         // Notification-only messages have an empty data map and stop after the audit entry.
         if (remoteMessage.getData().size() > 0) {
        	 new RestoAppSyncProcessor(getApplicationContext()).processRequest(remoteMessage.getData());
         }
    }

    @Override
    public void onNewToken(String token) {
        if(!AndroidAppUtil.isDeviceActivated(getApplicationContext()))
            return;

        new LocalDeviceAuditService(getApplicationContext()).createDeviceAuditEntry("FCM new token generated", "M", "P");
        // A token issued before activation is not stored by this callback.
        new LocalAppService(getApplicationContext()).updateGCMRegKey(token, true);
    }
}
