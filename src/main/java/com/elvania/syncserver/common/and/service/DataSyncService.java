/*
 * Runs a foreground data-sync pass on each start. It first confirms the device is activated and
 * makes sure the sync alarm and remote message listener are running. It then cleans up old closed
 * orders, checks for an app update, and fetches restaurant changes from the cloud on a background
 * task. A running-time value kept by LocalAppService guards the fetch: it is set to the current
 * time before the task starts and reset to 0 when it ends, so a start that sees it set skips the
 * fetch. A start flagged as coming from the splash screen also broadcasts dtsyncstopped when the
 * run ends.
 */
package com.elvania.syncserver.common.and.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.elvania.imenu4u.pos.commonapp.common.andbaseservice.AndroidCommonStickyService;
import com.elvania.imenu4u.pos.commonapp.common.task.CommonAsynkTask;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalAppService;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalDeviceAuditService;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.imenu4u.pos.commonapp.util.AppLoggingUtility;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.syncserver.common.mediators.RestaurantMediator;
import com.elvania.syncserver.common.util.POSAndroidAppUtil;
import com.elvania.syncserver.localsync.and.RemoteClientMessageListener;
import com.elvania.syncserver.localsync.localservice.LocalOrderServiceExt;
import com.elvania.syncserver.ui.AppUpdateHelper;

import java.util.Date;

import timber.log.Timber;

public class DataSyncService extends AndroidCommonStickyService {
	private static final String CLASS_ID = "DataSyncService:";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Intent notificationIntent = new Intent();
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		String text = "Data Sync Service is Running";
		Notification notification = POSAndroidAppUtil.getNotification(this, text, pendingIntent);
		// On API 29 (Q) and later the DATA_SYNC foreground type is passed with the notification;
		// older releases use the two-argument form, which takes no type.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			startForeground(100002, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
		} else {
			startForeground(100002, notification);
		}

		// Both this extra and restartAlarm default to false when the intent is null.
		boolean isFromSpalshScreen = (intent!=null)?intent.getBooleanExtra("isFromSpalshScreen", false):false;
		// The notification is posted before this check, so a start on an unactivated device enters
		// the foreground and then leaves it at once.
		if(AndroidAppUtil.isDeviceActivated(getApplicationContext()) == false) {
			if(isFromSpalshScreen) {
				notifyServiceStopped();
			}
			stopForeground(true);
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}

		boolean isRestartAlarm = (intent!=null)?intent.getBooleanExtra("restartAlarm", false):false;

		if(isFromSpalshScreen) {
			Timber.d("DataSyncService is started from Splash Screen while app launching.");
		} else {
			Timber.d("DataSyncService is started");
		}
		PosServiceManager appMgr = new PosServiceManager(getApplicationContext());
		appMgr.checkRequiredServicesIsRunning();

		// A missing alarm is started and audited; restartAlarm forces a restart only when the
		// alarm already exists, since a freshly started alarm needs no restart.
		boolean isDataSyncServiceAlarmRunning = appMgr.isDataSyncServiceAlarmRunning();
		if(!isDataSyncServiceAlarmRunning)
		{
			appMgr.startDataSyncServiceAlarm();
			LocalDeviceAuditService auditService = new LocalDeviceAuditService(getApplicationContext());
			auditService.createDeviceAuditEntry("Data Sync Service alarm was not running. Started it in DataSyncService", "S", "P");
		} else if(isRestartAlarm){
			appMgr.restartDataSyncServiceAlarm();
		}

		RemoteClientMessageListener.restartIfStopped(getApplicationContext());

		try {
			LocalOrderServiceExt localOrderService = new LocalOrderServiceExt(getApplicationContext());

			localOrderService.cleanUpOldOrders("Delete previous days closed orders");

			AppUpdateHelper appUpdateHelper = new AppUpdateHelper(getApplicationContext());
			appUpdateHelper.checkAppUpdateWithGooglePlay(true);

			LocalAppService localAppService = new LocalAppService(getApplicationContext());
			// A non-zero stored running time means an earlier fetch has not finished, so this
			// start stops without fetching.
			boolean isRunning = localAppService.isDataUpdatesSyncServiceRunning();
			if(isRunning == false){
				// The timestamp is stored before execute(), so a second start arriving while the
				// task runs sees the fetch as running and skips it.
				localAppService.setDataUpdatedSyncServiceRunningTime(new Date().getTime());
				new Task_CheckForUpdatesFromCloud(isFromSpalshScreen).execute();
			} else {
				Timber.d("DataSyncService execution skipped because its already running.");
				if(isFromSpalshScreen) {
					notifyServiceStopped();
				}
				stopForeground(true);
				stopSelf();
			}
		} catch (Exception e) {
			Timber.e(e);
			if(isFromSpalshScreen) {
				notifyServiceStopped();
			}
			stopForeground(true);
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}


	private void notifyServiceStopped() {
		// Callers send this broadcast only for starts flagged isFromSpalshScreen.
		sendBroadcast(new Intent("dtsyncstopped"));
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	public class Task_CheckForUpdatesFromCloud extends CommonAsynkTask {
		long lastSyncTime = 0;
		boolean isFromSpalshScreen = false;
		public Task_CheckForUpdatesFromCloud(boolean isFromSpalshScreen){
			super(getApplicationContext());
			this.lastSyncTime = RestoAppCache.getAppState(getApplicationContext()).getLastSyncTime();
			this.isFromSpalshScreen = isFromSpalshScreen;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Fetch errors are logged and swallowed, so onPostExecute still runs and clears the
			// running-time guard.
			try {
				RestaurantMediator restaurantMediator = new RestaurantMediator(getApplicationContext());
				restaurantMediator.updateLatestRestaurantChanges();
			} catch (Throwable e) {
				AppLoggingUtility.logError(getApplicationContext(), e, CLASS_ID+"Task_CheckForUpdatesFromCloud");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				// Resetting the running time to 0 lets the next start pass the
				// isDataUpdatesSyncServiceRunning check and fetch again.
				new LocalAppService(getApplicationContext()).setDataUpdatedSyncServiceRunningTime(0);
				if(isFromSpalshScreen) {
					notifyServiceStopped();
				}
				stopForeground(true);
				stopSelf();
			} catch (Throwable e) {
				AppLoggingUtility.logError(appContext, e, CLASS_ID);
				if(isFromSpalshScreen) {
					notifyServiceStopped();
				}
			}
		}
	}

}
