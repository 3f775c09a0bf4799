/*
 * Processes cloud-pushed commands that arrive as a params Bundle in the start intent, one at a
 * time on a single-thread executor, and stops once every queued command has reported back. A
 * pending-task counter is raised in onStartCommand and lowered by a main-looper Handler when a
 * task posts TASK_COMPLETED_NOTIFY. Both run on the main thread, so only one thread touches the
 * counter. The _subAction code selects the work: uploading queued messages for a date, deleting
 * deleted or undeleted messaging records, or unregistering a device.
 */
package com.elvania.syncserver.common.and.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elvania.common.util.AppUtil;
import com.elvania.imenu4u.pos.commonapp.common.andbaseservice.AndroidCommonStickyService;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.imenu4u.pos.commonapp.util.AppLoggingUtility;
import com.elvania.syncserver.common.util.POSAndroidAppUtil;
import com.elvania.syncserver.localsync.mediators.ServerQueueMessageMediator;
import com.elvania.syncserver.localsync.mediators.UserMediator;
import com.elvania.syncserver.localsync.service.ServerQueueMessageDBService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class MessageDataCloudSyncService extends AndroidCommonStickyService {
	private static final String CLASS_ID = "MessageDataCloudSyncService:";
	/**
	 * A single thread runs the commands in the order they were submitted, never two at once.
	 */
	ExecutorService executorService;
	
	Handler handler;
	private static final int TASK_COMPLETED_NOTIFY = 1;
	/**
	 * Number of submitted tasks not yet reported complete; it changes only on the main thread.
	 */
	int counter = 0;
	
	@Override
	public void onCreate() {
		super.onCreate();
    	executorService = Executors.newSingleThreadExecutor();

    	handler = new Handler(Looper.getMainLooper()) {
		    @Override
		    public void handleMessage(Message msg) {
    	    	// Messages with any other what value, such as the 0 sent when a start carries no
    	    	// bundle, skip the decrement and only run the stop check.
    	    	if(msg.what == TASK_COMPLETED_NOTIFY) {
    	    		counter--;
    	    	}
    	    	
    	    	// Example: two starts with bundles raise counter to 2; the first completion drops
    	    	// it to 1 and the service keeps running, and the second drops it to 0 and the
    	    	// service stops.
    	    	if(counter <= 0) {
    	    		stopForeground(true);
                	stopSelf();
    	    	}
		    }
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Intent notificationIntent = new Intent();
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 1042, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		String text = "Upload data to cloud";
		Notification notification = POSAndroidAppUtil.getNotification(this, text, pendingIntent);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			startForeground(1000013, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
		} else {
			startForeground(1000013, notification);
		}

		if(!AndroidAppUtil.isDeviceActivated(getApplicationContext())) {
			stopForeground(true);
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}
		
		Bundle bdl = (intent != null)?intent.getBundleExtra("params"):null;
		if(bdl != null) {
			counter++;
			executorService.submit(new ProcessFCMTask(getApplicationContext(), bdl));
		} else {
			// No work queued: only check whether the service can stop
			Message msg = new Message();
			msg.what = 0;
			handler.sendMessage(msg);
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// shutdown lets already submitted tasks finish but accepts no new ones; the field is then
		// set to null.
		if (executorService != null) {
            executorService.shutdown();
            executorService = null;
        }
		super.onDestroy();
	}
	
	class ProcessFCMTask implements Runnable {
		Context context;
		Bundle bundleMap;
		public ProcessFCMTask(Context context, Bundle bundleMap) {
			this.context = context;
			this.bundleMap = bundleMap;
		}
		
		@Override
		public void run() {
			try {
				// A missing or unrecognised _subAction does no work but still reports completion
				// below.
				String subActionCode = bundleMap.getString("_subAction");
                if("s1304".equals(subActionCode)){
                	String todayDate = bundleMap.getString("date");
                	String deleteFlag = bundleMap.getString("deleteFlag");
                	// Upload errors are logged here, so the completion message after the branches
                	// is still sent.
                	try {
                		new ServerQueueMessageMediator(context).uploadMessagesToCloud(todayDate, deleteFlag);
    				} catch (Throwable e) {
    					AppLoggingUtility.logError(context, e, CLASS_ID+" :uploadMessagesToCloud: ");
    				}
                }else if("s1305".equals(subActionCode)){
                	new ServerQueueMessageDBService(context).deleteAllDeletedMessagingTableRecords("FCM");
                }else if("s1306".equals(subActionCode)){
                	new ServerQueueMessageDBService(context).deleteAllUnDeletedMessagingTableRecords("FCM");
                }else if("s1308".equals(subActionCode)) {
                	String objectType = bundleMap.getString("objectType");
                	// objectId arrives as a string extra; it is parsed and combined with
                	// objectType to build the id of the device to unregister.
                	int objectId = AppUtil.parseInt(bundleMap.getString("objectId"));
                	String deviceId = AndroidAppUtil.getDeviceId(objectType, objectId);

                    UserMediator userMediator = new UserMediator(context);
                    userMediator.unRegisterDevice(deviceId, "FCM");
                }
                Message msg = new Message();
				msg.what = TASK_COMPLETED_NOTIFY;
				handler.sendMessage(msg);
			} catch (Throwable e) {
				Timber.e( e);
				// A failed task still reports back, so the service can stop.
				handler.sendEmptyMessage(TASK_COMPLETED_NOTIFY);
			}
		}
	}	

}
