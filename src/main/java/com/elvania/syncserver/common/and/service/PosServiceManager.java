/*
 * Starts, stops and checks the app's background sync work on top of CommonServiceManager.
 * Foreground services are launched by explicit intents, and recurring work is driven by broadcast
 * alarms aimed at ServiceAlarmReceiver. Each alarm is identified by a fixed request code paired
 * with an action string: 1005/iActDataSync, 10001/iOrdSync, 1008/mntUnSyncData, 1042/eodJob,
 * 1058/ordSyncReport, and 1002 and 1003 for lifecycle start and stop. The start, check and stop
 * methods of one alarm must keep using the same pair, or they will not see each other's
 * PendingIntent. ServiceAlarmReceiver schedules each alarm again when it fires, so the chains
 * renew themselves, while checkRequiredServicesIsRunning repairs any chain that has lapsed.
 */
package com.elvania.syncserver.common.and.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.elvania.common.util.AppUtil;
import com.elvania.imenu4u.pos.commonapp.common.andbaseservice.CommonServiceManager;
import com.elvania.imenu4u.pos.commonapp.common.util.AlarmServiceConstants;
import com.elvania.imenu4u.pos.commonapp.common.util.DateUtil;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalDeviceAuditService;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.imenu4u.pos.commonapp.util.AppLoggingUtility;
import com.elvania.imenu4u.pos.commonapp.util.ConnectionEventLogger;
import com.elvania.imenu4u.pos.commonapp.util.FeatureUtil;
import com.elvania.imenu4u.pos.commonapp.util.POSAppConfigsUtil;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.syncserver.cloudsync.and.service.OrderSyncService;
import com.elvania.syncserver.localsync.and.POSSyncServerABGService;
import com.elvania.syncserver.localsync.service.AuditDataSyncService;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Holds no fields besides CLASS_ID and works through the context kept by CommonServiceManager, so
 * callers can create a fresh instance wherever they need one.
 */
public class PosServiceManager extends CommonServiceManager implements AlarmServiceConstants {
	private static final String CLASS_ID="PosServiceManager: ";
	
	public PosServiceManager(Context context) {
		super(context);
	}

	/**
	 * Returns true in every case, so the result does not tell whether a start was sent; the start
	 * is skipped only when the running-service scan finds the service.
	 */
	public boolean startPOSSyncServerABGServiceIfNotRunning(String action){
		if(!isPOSSyncServerABGServiceRunning()){
			startPosWebServerService(action, "startPOSSyncServerABGServiceIfNotRunning"); 
		}
		return true;
	 }
	 
	 /**
	  * Sends a foreground start to POSSyncServerABGService with the caller's label in the source
	  * extra. A null or blank action leaves the intent without an action. Start, stop and restart
	  * requests all travel through here and differ only in the action.
	  */
	 public boolean startPosWebServerService(String action, String source){
		 Intent serviceIntent = new Intent(context, POSSyncServerABGService.class);
		 serviceIntent.putExtra("source", source);
		 if(AppUtil.isNotBlank(action)) 
			 serviceIntent.setAction(action);
		 // From API 26 a background app must use startForegroundService, and the started service
		 // then has to call startForeground within a few seconds; before API 26 the ContextCompat
		 // helper falls back to a plain startService.
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		 	context.startForegroundService(serviceIntent);
		 }else{
			 ContextCompat.startForegroundService(context,serviceIntent);
		 }
		 return true;
	 }
	 
	 public void stopPOSSyncServerABGService(){
		 // Stopping is done by delivering the ssStopService action to the service itself rather
		 // than by calling stopService, so a stop request creates the service first if it is not
		 // already running.
		 startPosWebServerService("ssStopService","stopPOSSyncServerABGService");  
	 }

	 public void restartPosWebServerService(){
		 ConnectionEventLogger.logEvent(context,"connecting", "", "Restarting Sync Server");
		 startPosWebServerService("ssRestartService", "Restart Service");
	 }

	/**
	 * Matches by fully qualified class name across the running-service list; since API 26 the
	 * platform returns only this app's own services here, which is enough for the check. Any
	 * failure is logged and reported as not running, which leads callers to start the service
	 * again.
	 */
	public boolean isPOSSyncServerABGServiceRunning() {
		boolean isRunning=false;
		try {
			ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (POSSyncServerABGService.class.getName().equals(service.service.getClassName())) {
					isRunning=true;
					break;
				}
			}
		}catch(Throwable te){
			AppLoggingUtility.logError(context, "isPOSSyncServerABGServiceRunning: "+te.getMessage());
		}
		return isRunning;
	}

	public void startDataSyncService(boolean isFromSplashScreen) {
		Intent serviceIntent = new Intent(context, DataSyncService.class);
		// The extra is looked up by this exact key string, so its spelling must stay as written.
		serviceIntent.putExtra("isFromSpalshScreen", isFromSplashScreen);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(serviceIntent);
		}else{
			ContextCompat.startForegroundService(context,serviceIntent);
		}
	}
	 
	 public boolean isDataSyncServiceAlarmRunning(){
		 // A non-null existing PendingIntent for code 1005 and action iActDataSync is taken to
		 // mean the alarm is scheduled.
		 PendingIntent pIntent = getExistingPendingIntent(1005, "iActDataSync", ServiceAlarmReceiver.class);
		 return pIntent != null;
	 }
	 
	 public void stopDataSyncServiceAlarm(){
		 PendingIntent pIntent = getPendingIntent(1005, "iActDataSync", ServiceAlarmReceiver.class);
		 cancelAlarm(pIntent);
	 }

	 public void restartDataSyncServiceAlarm(){
		 // Cancels before scheduling, so the new trigger time fully replaces the old one.
		 stopDataSyncServiceAlarm();
		 startDataSyncServiceAlarm();
	 }
	 
	 public void startDataSyncServiceAlarm(){
		 PendingIntent pIntent = getPendingIntent(1005, "iActDataSync", ServiceAlarmReceiver.class);
		 // Fires one configured interval from now: with a setting of 15 minutes the trigger is now
		 // + 15 * 60 * 1000 = 900000 ms. ServiceAlarmReceiver calls this again each time the alarm
		 // fires, which keeps the cycle going.
		 long triggerTime = System.currentTimeMillis() + (POSAppConfigsUtil.getDataSyncServiceRunninngFreqInMin(context) * 60 * 1000);
		 setAlarmService(pIntent, triggerTime);
	 }
	 
	 public void startDataSyncServiceAlarmImmidiate(){
		 PendingIntent pIntent = getPendingIntent(1005, "iActDataSync", ServiceAlarmReceiver.class);
		 // A trigger time already in the past (now - 2000 ms) makes AlarmManager deliver the alarm
		 // at once, so a data sync run starts immediately and the receiver then returns to the
		 // normal interval.
		 long triggerTime = System.currentTimeMillis() - 2000;
		 setAlarmService(pIntent, triggerTime);
	 }
	 
	 public void startOrderSyncServiceAlarm(){
		 // Does nothing unless isOrderManagerOrRestOwnerLoggedIn holds; startOrderSyncService has
		 // the same guard, so polling stays off for anyone else.
		 if(!AndroidAppUtil.isOrderManagerOrRestOwnerLoggedIn(context)) {return;}
		PendingIntent pIntent = getPendingIntent(10001, "iOrdSync", ServiceAlarmReceiver.class);
		// The next poll comes 600000 ms, that is 10 minutes, from now.
		long triggerTime = System.currentTimeMillis() + 600000L;

		AlarmManager alarmManager = null;
		try{
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// The SDK check short-circuits first, so canScheduleExactAlarms is called only on API
			// 31+, where it exists. Without exact-alarm permission there, an inexact idle-allowed
			// alarm is used; otherwise setAlarmClock gives an exact alarm that also fires in Doze,
			// with the same PendingIntent passed as the clock's show intent.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()){
				alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pIntent);
			}else {
				AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(triggerTime, pIntent);
				alarmManager.setAlarmClock(alarmClockInfo, pIntent);
			}
		}catch (Throwable t){
			// Scheduling failures are only logged, which leaves no order-sync alarm until
			// something schedules it again.
			AppLoggingUtility.logError(context,t, CLASS_ID);
		}
	}

	public void startOrderSyncServiceAlarmImmidiate(){
		PendingIntent pIntent = getPendingIntent(10001, "iOrdSync", ServiceAlarmReceiver.class);
		// Backdated by 10000 ms so the alarm fires at once. This method has no login guard, but
		// the calls the receiver makes into startOrderSyncService and startOrderSyncServiceAlarm
		// still check the login.
		long triggerTime = System.currentTimeMillis() - 10000;
		setAlarmService(pIntent, triggerTime);
	}

	public boolean isOrderSyncServiceAlarmRunning(){
		PendingIntent pIntent = getExistingPendingIntent(10001, "iOrdSync", ServiceAlarmReceiver.class);
		return pIntent != null;
	}

	public void stopOrderSyncServiceAlarm(){
		PendingIntent pIntent = getPendingIntent(10001, "iOrdSync", ServiceAlarmReceiver.class);
		cancelAlarm(pIntent);
	}

	public void startOrderSyncService(String sourceDesc){
		startOrderSyncService(sourceDesc, null);
	}

	public void startOrderSyncService4OrderChanges(String sourceDesc){
		// Starts a sync for order changes only when the POS web flow feature is on; otherwise the
		// call is dropped.
		if(FeatureUtil.isFeaturePOSWebFlowEnabled(context)) {
			startOrderSyncService(sourceDesc, null);
		}
	}

	public void startOrderSyncService(String sourceDesc, Bundle bundle) {
		// Passes the caller's label as sourceDesc and the optional bundle as fcmReqData; when no
		// bundle is given, the extra is stored as null.
		if(!AndroidAppUtil.isOrderManagerOrRestOwnerLoggedIn(context)) {return;}
		Intent serviceIntent = new Intent(context, OrderSyncService.class);
		serviceIntent.putExtra("sourceDesc", sourceDesc);
		serviceIntent.putExtra("fcmReqData", bundle);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(serviceIntent);
		}else{
			ContextCompat.startForegroundService(context,serviceIntent);
		}
	}
	
	public void stopOrderSyncService(){
		// Stops through an explicit component built from this package name, then clears the
		// notification with id 100011 as a separate step.
		ComponentName comp = new ComponentName(context.getPackageName(), OrderSyncService.class.getName());
		context.stopService(new Intent().setComponent(comp));
		AndroidAppUtil.removeNotification(context, 100011);
	}

	 public boolean isOrderSyncServiceRunning() {
		 boolean isRunning=false;
		 try {
			 ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			 for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				 if (OrderSyncService.class.getName().equals(service.service.getClassName())) {
					 isRunning=true;
					 break;
				 }
			 }
		 }catch(Throwable te){
			 AppLoggingUtility.logError(context, "isOrderSyncServiceRunning: "+te.getMessage());
		 }
		 return isRunning;
	 }
	 
	 public boolean bindService_OrderSyncService(ServiceConnection orderSyncServiceConnection){
		Intent intent = new Intent(context, OrderSyncService.class);
		// BIND_AUTO_CREATE creates the service if it is not running. The returned flag is
		// bindService's result, and the caller owns the connection and must unbind it.
		return context.bindService(intent, orderSyncServiceConnection, Context.BIND_AUTO_CREATE);
	 }

	 public void startMonitorUnsyncDataServiceAlarm(){
		 // Runs only when isOrderManagerLoggedIn and isPOSApp both hold; the same pair of checks
		 // guards startMonitorUnsyncDataService, so both the alarm chain and the service stay off
		 // otherwise.
		 if(!AndroidAppUtil.isOrderManagerLoggedIn(context) || !AndroidAppUtil.isPOSApp()) { return; }
		 PendingIntent pIntent = getPendingIntent(1008, "mntUnSyncData", ServiceAlarmReceiver.class);
		 // 7200000 ms is 2 hours.
		 long triggerTime = System.currentTimeMillis() + 7200000L;
		 setAlarmService(pIntent, triggerTime);
	 }
	 
	 public boolean isMonitorUnsyncDataServiceAlarmRunning(){
		 PendingIntent pIntent = getExistingPendingIntent(1008, "mntUnSyncData", ServiceAlarmReceiver.class);
		 return pIntent != null;
	 }
	 
	 public void restartMonitorUnsyncDataServiceAlarmIfNotRunning(){
		 // Scheduling only when no existing PendingIntent is found keeps repeated checks from
		 // pushing a pending trigger further back.
		 if(!isMonitorUnsyncDataServiceAlarmRunning()){
			 startMonitorUnsyncDataServiceAlarm();
		 }
	 }
	 
	 public void stopMonitorUnsyncDataServiceAlarm(){
		 PendingIntent pIntent = getPendingIntent(1008, "mntUnSyncData", ServiceAlarmReceiver.class);
		 cancelAlarm(pIntent);
	 }
	 
	 public void startMonitorUnsyncDataService(){
		 if(!AndroidAppUtil.isOrderManagerLoggedIn(context) || !AndroidAppUtil.isPOSApp()) { return; }
		 Intent serviceIntent = new Intent(context, MonitorUnsyncDataService.class);
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		 	context.startForegroundService(serviceIntent);
		 }else{
			 ContextCompat.startForegroundService(context,serviceIntent);
		 }
	 }

	/**
	 * Repairs each background chain that has lapsed, each with its own check, and writes a device
	 * audit entry naming the repair. RestoAppSyncProcessor runs this for every FCM message that
	 * matches this facility, which is why the audit texts mention FCM.
	 */
	public void checkRequiredServicesIsRunning(){
		if(!isPOSSyncServerABGServiceRunning()){
			startPosWebServerService(null, "checkRequiredServicesIsRunning");
		}

		// If either lifecycle alarm is missing, both are reset: the start alarm fires at once and
		// the stop alarm is set for the next 00:30. Cancelling first drops the surviving alarm's
		// old trigger, so both restart together.
		if(!isAppLifecycleStartServiceAlarmRunning() || !isAppLifecycleStopServiceAlarmRunning()){
			stopAppLifecycleStartServiceAlarm(); stopAppLifecycleStopServiceAlarm();
			startAppLifecycleStartServiceAlarmImmidiate(); startAppLifecycleStopServiceAlarm4NextDay();
			new LocalDeviceAuditService(context).createDeviceAuditEntry("App Lifecycle service was not running. Started it through FCM", "S", "P");
		}

		// Restart order polling when its alarm is gone or it has not run for 3 minutes or more
		if(!isOrderSyncServiceAlarmRunning() || RestoAppCache.getAppState(context).getLastPollingSerRunningTime() <= 0
				|| AndroidAppUtil.getTimeDifferenceInMin(new Date().getTime(), RestoAppCache.getAppState(context).getLastPollingSerRunningTime()) >= 3.0){
			// A last-run time of 0 or below means no poll has been recorded yet. Example: a last
			// run 5 minutes ago gives 5.0 >= 3.0, so the alarm is rebuilt and a sync starts at
			// once with source FCM.
			stopOrderSyncServiceAlarm();
			startOrderSyncServiceAlarm();
			startOrderSyncService("FCM");
			// Both start calls above return early without this login, so the audit entry is
			// written only when a restart actually happened.
			if(AndroidAppUtil.isOrderManagerOrRestOwnerLoggedIn(context)){
				new LocalDeviceAuditService(context).createDeviceAuditEntry("Order Polling service was not running. Started it through FCM. LastOrderSyncTimeInMin= " + AndroidAppUtil.getTimeDifferenceInMin(new Date().getTime(), RestoAppCache.getAppState(context).getLastPollingSerRunningTime()), "S", "P");
			}
		}

		// Only the alarm is restored here; the service itself starts when the alarm next fires,
		// one configured interval later.
		if(!isDataSyncServiceAlarmRunning()){
			stopDataSyncServiceAlarm();
			startDataSyncServiceAlarm();
			new LocalDeviceAuditService(context).createDeviceAuditEntry("Data Sync Service alarm was not running. Started it through FCM", "S", "P");
		}

		// The EOD alarm is restored for the next 23:00 rather than run now.
		if(!isMessageDataCloudSyncServiceAlarmRunning()){
			stopMessageDataCloudSyncServiceAlarm();
			startMessageDataCloudSyncServiceAlarm();
			new LocalDeviceAuditService(context).createDeviceAuditEntry("EOD Job service alarm was not running. Started it through FCM", "S", "P");
		}

		restartMonitorUnsyncDataServiceAlarmIfNotRunning();
	}
	 
	 /**
	  * Stops the POS server through its ssStopService action and stops the order sync service.
	  * Cancels the data sync, unsync monitor, order sync, EOD and both lifecycle alarms.
	  */
	 public void stopAllService(){
		 stopPOSSyncServerABGService();
		 stopDataSyncServiceAlarm();
		 stopMonitorUnsyncDataServiceAlarm();

		stopOrderSyncService();
		stopOrderSyncServiceAlarm();
		stopMessageDataCloudSyncServiceAlarm();
		stopAppLifecycleStartServiceAlarm(); stopAppLifecycleStopServiceAlarm();
	 }
	 
	 /**
	  * Used on activation: the server gets the Activation action, and lifecycle start and order
	  * sync fire at once. Data sync runs after one interval, unsync monitoring after 2 hours, the
	  * EOD job at the next 23:00 and lifecycle stop at the next 00:30.
	  */
	 public void startAllService(){
		 startPosWebServerService("Activation","Server Activation");
		 startAppLifecycleStartServiceAlarmImmidiate(); startAppLifecycleStopServiceAlarm4NextDay();
		 startDataSyncServiceAlarm();
		 startOrderSyncServiceAlarmImmidiate();
		 startMonitorUnsyncDataServiceAlarm();
		 startMessageDataCloudSyncServiceAlarm();
	 }

	public void startAuditDataSyncService() {
		if(!AndroidAppUtil.isOrderManagerOrRestOwnerLoggedIn(context)) {return;}
		Intent serviceIntent = new Intent(context, AuditDataSyncService.class);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(serviceIntent);
		}else{
			ContextCompat.startForegroundService(context,serviceIntent);
		}
	}

	public void startMessageDataCloudSyncServiceAlarm(){
		PendingIntent pIntent = getPendingIntent(1042, "eodJob", ServiceAlarmReceiver.class);
		// Targets 23:00:00.001 today and moves forward a day if that moment has passed. Example:
		// at 23:30 the target is already behind, so the alarm is set for 23:00:00.001 tomorrow; at
		// 22:00 it is set for today.
		Calendar calendar = Calendar.getInstance(); calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 0); calendar.set(Calendar.SECOND, 0); calendar.set(Calendar.MILLISECOND, 1);
		long currentTime = new Date().getTime();
		if(currentTime > calendar.getTimeInMillis()){ calendar.add(Calendar.DAY_OF_YEAR, 1);}
		setAlarmService(pIntent, calendar.getTimeInMillis());
	}

	public void startMessageDataCloudSyncService(Map<String, String> data) {
		Intent serviceIntent = new Intent(context, MessageDataCloudSyncService.class);
		Bundle params = new Bundle();
		// Copies every map entry into a Bundle of strings under the params extra; a null map
		// throws here.
		for (String key : data.keySet()){
			params.putString(key, data.get(key));
		}
		serviceIntent.putExtra("params", params);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(serviceIntent);
		}else{
			ContextCompat.startForegroundService(context,serviceIntent);
		}

	}

	public boolean isMessageDataCloudSyncServiceAlarmRunning(){
		PendingIntent pIntent = getExistingPendingIntent(1042, "eodJob", ServiceAlarmReceiver.class);
		return pIntent != null;
	}

	public void stopMessageDataCloudSyncServiceAlarm(){
		PendingIntent pIntent = getPendingIntent(1042, "eodJob", ServiceAlarmReceiver.class);
		cancelAlarm(pIntent);
	}

	public void startDeactivateSyncServerService() {
		Intent serviceIntent = new Intent(context, DeactivateSyncServerService.class);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(serviceIntent);
		}else{
			ContextCompat.startForegroundService(context,serviceIntent);
		}
	}

	public boolean isOrderSyncReportServiceAlarmRunning(){
		return true;
	}

	public void startOrderSyncReportServiceAlarm(){
	}

	public void startOrderSyncReportService() {
		// Skipped while the device is not activated.
		if(!AndroidAppUtil.isDeviceActivated(context)) {return;}
		Intent serviceIntent = new Intent(context, OrderSyncReportService.class);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(serviceIntent);
		}else{
			ContextCompat.startForegroundService(context,serviceIntent);
		}
	}

	public void stopOrderSyncReportServiceAlarm(){
		PendingIntent pIntent = getPendingIntent(1058, "ordSyncReport", ServiceAlarmReceiver.class);
		cancelAlarm(pIntent);
	}

	/*****************************************************************************************************************************************
	 * App Lifecycle Services
	 * *************************************************************************************************************************************/
	public void startAppLifecycleStartServiceAlarmImmidiate(){
		// Backdated by 50000 ms so the lifecycle start alarm fires at once. It shares code 1002
		// and action iActAppLifeCycleStart with the daily alarm below, so scheduling either one
		// replaces the other.
		PendingIntent pIntent = getPendingIntent(1002, "iActAppLifeCycleStart");
		long triggerTime = System.currentTimeMillis() - 50000;
		setAlarmService(pIntent, triggerTime);
	}

	public void startAppLifecycleStartServiceAlarm() {
		PendingIntent pIntent = getPendingIntent(1002, "iActAppLifeCycleStart");
		// Moves to tomorrow and sets hour 1, minute 0, so the next start runs at about 01:00 the
		// following day.
		Calendar calendar = DateUtil.getCalendar(context);
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 1);
		calendar.set(Calendar.MINUTE, 0);
		setAlarmService(pIntent, calendar.getTimeInMillis());
	}

	public boolean isAppLifecycleStartServiceAlarmRunning(){
		// The lookup uses ServiceAlarmReceiver with the same code and action as the private
		// getPendingIntent, so it finds the alarm that helper created.
		PendingIntent pIntent = getExistingPendingIntent(1002, "iActAppLifeCycleStart", ServiceAlarmReceiver.class);
		return pIntent != null;
	}

	public void stopAppLifecycleStartServiceAlarm(){
		PendingIntent pIntent = getPendingIntent(1002, "iActAppLifeCycleStart");
		cancelAlarm(pIntent);
	}

	public void startAppLifecycleStopServiceAlarm4NextDay() {
		PendingIntent pIntent = getPendingIntent(1003, "iActAppLifeCycleStop");
		Calendar calendar = DateUtil.getCalendar(context);
		// Targets 00:30:00 today and moves to tomorrow once that has passed: at 00:10 it fires at
		// 00:30 the same day, and at 10:00 it fires at 00:30 the next day.
		calendar.set(Calendar.HOUR_OF_DAY,0); calendar.set(Calendar.MINUTE,30); calendar.set(Calendar.SECOND,0);
		long currentTime = new Date().getTime();
		if(currentTime > calendar.getTimeInMillis()){ calendar.add(Calendar.DAY_OF_YEAR, 1);}
		setAlarmService(pIntent, calendar.getTimeInMillis());
	}

	public boolean isAppLifecycleStopServiceAlarmRunning(){
		PendingIntent pIntent = getExistingPendingIntent(1003, "iActAppLifeCycleStop", ServiceAlarmReceiver.class);
		return pIntent != null;
	}

	public void stopAppLifecycleStopServiceAlarm(){
		PendingIntent pIntent = getPendingIntent(1003, "iActAppLifeCycleStop");
		cancelAlarm(pIntent);
	}

	/*****************************************************************************************************************************************
	 * Private Methods
	 * ***********************************************************************************************************************************/
	private PendingIntent getPendingIntent(int requestCode, String action){
		// Builds the broadcast PendingIntent for ServiceAlarmReceiver and also copies the request
		// code into an extra. Code and action together identify the PendingIntent, so calls with
		// the same pair return the same one, which cancelAlarm and the existence checks rely on.
		// FLAG_UPDATE_CURRENT refreshes the extras on reuse, and FLAG_IMMUTABLE is required for
		// apps targeting API 31+.
		Intent iServiceAlarm = new Intent(context, ServiceAlarmReceiver.class);
		iServiceAlarm.putExtra("requestCode", requestCode);
		iServiceAlarm.setAction(action);
		return PendingIntent.getBroadcast(context, requestCode,iServiceAlarm , PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
