package com.elvania.imenu4u.pos.commonapp.common.andbaseservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the long-running services, restarted by the system after being killed. A start with the
 * action "ssStopService" (PosServiceManager.stopPOSSyncServerABGService) stops the service.
 */
public abstract class AndroidCommonStickyService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "ssStopService".equalsIgnoreCase(intent.getAction())) {
			stopForeground(true);
			stopSelf();
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
