/*
 * Foreground service that starts a background cloud order sync on each start request and hands
 * itself to bound clients through a binder. On each start it goes into the foreground, stops if
 * the device is not activated, starts the web server service when the sync server is not running,
 * then launches an OrderSyncTask unless one is marked as running. A shared AtomicBoolean marks a
 * sync in progress: it is set before the task is launched and cleared by the task. Repeated plain
 * requests are therefore dropped, while requests carrying FCM data always launch a task. The time
 * of each start is stored in shared preferences and is only used to log the gap between starts.
 */
package com.elvania.syncserver.cloudsync.and.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.elvania.imenu4u.pos.commonapp.common.andbaseservice.AndroidCommonService;
import com.elvania.imenu4u.pos.commonapp.common.task.CommonAsynkTask;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalAppService;
import com.elvania.imenu4u.pos.commonapp.localservice.OrderPrepTimeInstructionService;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.imenu4u.pos.commonapp.vo.OrderListSyncResponse;
import com.elvania.syncserver.cloudsync.remoteservice.CloudOrderSyncService;
import com.elvania.syncserver.common.and.service.PosServiceManager;
import com.elvania.syncserver.common.util.POSAndroidAppUtil;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class OrderSyncService extends AndroidCommonService {

	private static final String CLASS_ID = "OrderSyncService:";

	private final Binder binder = new OrderSyncServiceBinder();

	public class OrderSyncServiceBinder extends Binder {
		 /**
		  * Returns the outer instance, so a client bound in the same process calls the service's
		  * public methods directly.
		  */
		 public OrderSyncService getService() {
	           return OrderSyncService.this;
	       }
    }
	
	/**
	 * Read and set on the thread running onStartCommand, and cleared from OrderSyncTask once the
	 * background work ends.
	 */
	volatile AtomicBoolean atomicBool4SyncingStatus = new AtomicBoolean();
	
	@Override
	public void onCreate() {
        super.onCreate();
	}
	
	 @Override
	    public int onStartCommand(Intent intent, int flags, int startId) {
	        // Create a notification for the Foreground Service
	        Notification notification = POSAndroidAppUtil.getNotification(this, "Order Sync Service is Running", PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));

	        // startForeground is called before any early return, since a service started as a
	        // foreground service must call it promptly. The overload that takes a service type
	        // exists from API 29 (Q).
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
	            // Android 10 (Q) and above
	            startForeground(100011, notification,ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
	        }else {
	            // Below Android 10
	            startForeground(100011, notification);
	        }

		   boolean isDeviceActivated = AndroidAppUtil.isDeviceActivated(getApplicationContext());
		   if(!isDeviceActivated){
			   // Removes the notification before stopping, so an inactive device shows no
			   // running-service notice.
			   stopForeground(true);
			   stopSelf();
			   return super.onStartCommand(intent, flags, startId);
		   }
		   
	       PosServiceManager posSvcMgr = new PosServiceManager(getApplicationContext());
           boolean isRunning = posSvcMgr.isPOSSyncServerABGServiceRunning();
           if(!isRunning) {
        	   // Only the web server service is started here, and only when the background sync
        	   // server is reported as not running.
        	   new PosServiceManager(getApplicationContext()).startPosWebServerService(null, "OrderSyncService");
           }
	       
           String sourceDesc = "";
           if(intent != null) {
        	   // getStringExtra returns null when the extra is absent, so sourceDesc may be null.
        	   // It is used only in log messages.
        	   sourceDesc = intent.getStringExtra("sourceDesc");
           }
           
		   Bundle fcmReqData = null;
		   if(intent != null) {
			   fcmReqData = intent.getBundleExtra("fcmReqData");
		   }
		   boolean syncStarted = false;			
			
		   if(RestoAppCache.getAppState(getApplicationContext()).isOrderManagerActivated()){
				// A request is skipped only when a sync is marked running and it carries no FCM
				// bundle. For example, two plain starts in a row: the second is skipped; a plain
				// start then an FCM start: both launch a task.
				if(atomicBool4SyncingStatus.get() && fcmReqData == null) {
					Timber.d("Order syncing skipped. Its already running. Source: %s, syncStatus: %s", sourceDesc, atomicBool4SyncingStatus.get());
				}else {
					try {					
						// The flag is set before execute so that a start arriving during the sync
						// sees it.
						atomicBool4SyncingStatus.set(true);
						syncStarted = true;
						new OrderSyncTask(getApplicationContext(), fcmReqData).executeSerially();
					}catch(Throwable t) {
						Timber.e(t);
						// The flag is cleared if launching throws. Otherwise it would stay true
						// and every later plain request would be skipped.
						atomicBool4SyncingStatus.set(false);
					}
				}
		   }else {
			   Timber.e("Order syncing skipped. Order manager not activated yet. Source: %s", sourceDesc);
		   }
			
           // On the first run getLastExecutionTime falls back to the current time, so the logged
           // gap is about 0 minutes.
           double timeDifferenceInMin = AndroidAppUtil.getTimeDifferenceInMin(new Date().getTime(), getLastExecutionTime(getApplicationContext()));
		   Timber.v("OrderSyncService called on %s. Last call %s ago. Source: %s, syncStarted: %s", AndroidAppUtil.getCurrentTime(getApplicationContext()), timeDifferenceInMin, sourceDesc, syncStarted);
		   // The time is recorded even when the sync was skipped, so the logged gap counts every
		   // start request, not only those that synced.
		   setLastExecutionTime(getApplicationContext());
	       return super.onStartCommand(intent, flags, startId);
	}

	public void setLastExecutionTime(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences("iMenu4u", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putLong("lastExecTime", new Date().getTime());
		// commit writes to disk synchronously on the calling thread, here the thread running
		// onStartCommand.
		editor.commit();
	}
	
	public long getLastExecutionTime(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences("iMenu4u", Context.MODE_PRIVATE);
		// Falls back to the current time when nothing has been stored yet.
		return sharedPrefs.getLong("lastExecTime", new Date().getTime());
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}
	
	public class OrderSyncTask extends CommonAsynkTask {
	    OrderListSyncResponse response;
	    Bundle fcmReqDataBundle;
	    public OrderSyncTask(Context appContext, Bundle fcmReqDataBundle) {
			super(appContext);
			this.fcmReqDataBundle = fcmReqDataBundle;
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				response = new CloudOrderSyncService(appContext).syncOrdersWithCloud(false);
				LocalAppService localAppService = new LocalAppService(appContext);
			    // The polling time is updated, and the prep-time instructions run, only if the
			    // cloud sync returns without throwing.
			    localAppService.updateLastPollingTime(new Date().getTime());
			    OrderPrepTimeInstructionService orderPrepTimeInstructionService = new OrderPrepTimeInstructionService(appContext);
			    orderPrepTimeInstructionService.executeOrderPrepTimeInstructions_sync();
			}catch(Throwable t) {
			   Timber.e(t);
			}			
			// Reached after every run, because the catch swallows failures, so the flag never
			// stays set once the background work ends.
			atomicBool4SyncingStatus.set(false);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			try {
				super.onPostExecute(result);			
				Timber.v("OrderSyncTask completed");
			}catch(Throwable t) {
			   Timber.e(t);
			}finally {
				// The finally block resets the stored running time and the flag even if
				// super.onPostExecute throws.
				new LocalAppService(getApplicationContext()).setSyncServiceRunningTime(0L);
				atomicBool4SyncingStatus.set(false);
			}
		}
	}
	
}
