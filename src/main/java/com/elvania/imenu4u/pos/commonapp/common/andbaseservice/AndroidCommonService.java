package com.elvania.imenu4u.pos.commonapp.common.andbaseservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the one-shot foreground services: they are not restarted after the system kills them.
 */
public abstract class AndroidCommonService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
