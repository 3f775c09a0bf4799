/*
 * Static helpers for the sync server app: building notifications, deriving storage paths under the
 * app's external files directory, checking whether a POS app is installed and signed with an
 * accepted certificate, launching it, and assembling a one-line status report. The path helpers
 * nest, each adding one folder to the result of the next, so the base folder decides where every
 * client file lands. The install check scans installed packages for the two POS package names,
 * hashes each match's signing certificate with getSHAKey and compares the result with a fixed set
 * of accepted hashes.
 */
package com.elvania.syncserver.common.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.elvania.common.util.AppUtil;
import com.elvania.imenu4u.iserve4u.R;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.imenu4u.pos.commonapp.util.AppLoggingUtility;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.imenu4u.pos.commonapp.vo.AppConfigData;
import com.elvania.syncserver.common.and.service.PosServiceManager;
import com.elvania.syncserver.localsync.and.POSSyncServer;
import com.elvania.syncserver.localsync.and.RemoteClientMessageListener;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class POSAndroidAppUtil {

	/**
	 * On Android O and later the channel with channelId is created with low importance, no
	 * vibration and no sound. That channel's importance then governs the notification instead of
	 * the builder priority, which applies only to older releases. The stop action is added only
	 * when stopIntent is not null.
	 */
	public static Notification getNotification(Context context, String title, String message, PendingIntent pIntent, PendingIntent stopIntent, String actionTitle, int actionIcon, String channelId) {
		 
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);
        mBuilder.setSmallIcon(R.drawable.imenu4u_logo);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        mBuilder.setTicker(title);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "POS Order Sync Service", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("");
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null, null);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        mBuilder.setContentIntent(pIntent);
        if(stopIntent != null)
        	mBuilder.addAction(actionIcon, actionTitle, stopIntent);
        return mBuilder.build();
	}
	
	/**
	 * Shorthand that uses the app name as title and the fixed channel "pos213"; unlike the wider
	 * overload, it adds no action and does not clear the channel sound.
	 */
	public static Notification getNotification(Context context, String message, PendingIntent pIntent) {
		String title = context.getResources().getString(R.string.app_name);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "pos213");
        mBuilder.setSmallIcon(R.drawable.imenu4u_logo);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        mBuilder.setTicker(title);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("pos213", "POS Order Sync Service", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("");
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.enableVibration(false);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        mBuilder.setContentIntent(pIntent);
        return mBuilder.build();
	}

	public static String getClientFilePath(Context context, String fileName){
		String clientFolderPath = getClientFolderPath(context);
		return clientFolderPath + "/"+fileName;
	}

	public static String getClientFolderPath(Context context){
		return getFacilityFolderPath(context) + "/client";
	}

	public static String getFacilityFolderPath(Context context){
		return getBaseFolderPath(context) + "/facility";
	}

	/**
	 * Root of the folder chain: with an external files directory of <ext>, the helpers give
	 * <ext>/iServe4uPOS, then .../facility, then .../facility/client, then .../client/<fileName>.
	 */
	public static String getBaseFolderPath(Context context){
		return context.getExternalFilesDir(null) + "/iServe4uPOS";
	}

	/**
	 * Joins the parts with no separator, so client 7, "[1,2]" and "3.1" give
	 * "7[1,2]3.1_POSSyncDb.json".
	 */
	public static String getFileName4SyncClientDbFile(int clientId, String jsonArrayStr, String versionName){
		return clientId + jsonArrayStr + versionName + "_POSSyncDb.json";
	}

	/**
	 * Only builds the File object for the client path; nothing is created or checked on disk.
	 */
	public static File getClientFile(Context context, String fileName){
		String fullFilePath = getClientFilePath(context, fileName);
		return new File(fullFilePath);
	}


	//Functions to check SyncServer is activated or not.
	 public static boolean isSyncServerActivated(Context context){
		 // Activated exactly when RestoAppCache returns a non-null app config for this context.
		 boolean activated = false;
		 AppConfigData appConfig = RestoAppCache.getAppConfig(context);
		 if(appConfig != null){
			 activated = true;
		 }
		 return activated;
	 }

	/**
	 * Builds a new set on every call holding the accepted Base64 certificate hashes, in the form
	 * getSHAKey produces after trimming.
	 */
	private static Set<String> getPreconfiguredPOSAppSHAKeys(){
		Set<String> shaKeys = new HashSet<>();

		shaKeys.add("F3SAFDByoF3eB6QQnXOe5MfNhT8=");
		shaKeys.add("H/MSHGLfQ1ryX+K9e1foCiwRpes=");

		return shaKeys;
	}

	public static boolean checkAndValidatePOSAppInstalled(Context context){
		boolean posAppInstalled4IMenu4u = false;
		try {
			PackageManager packageManager = context.getPackageManager();
			List<ApplicationInfo> applications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

			Set<String> posAppShaKeys = getPreconfiguredPOSAppSHAKeys();
			for (ApplicationInfo applicationInfo : applications){
				if(AppConstants.PACKAGE_NAME_POSBeta.equalsIgnoreCase(applicationInfo.packageName) ||
						AppConstants.PACKAGE_NAME_POSMain.equalsIgnoreCase(applicationInfo.packageName)){
					// Trimming removes the line break that Base64.DEFAULT appends, which the
					// stored keys lack, so the set lookup can match.
					String installedAppShaKey = AppUtil.getStringValue(getSHAKey(context, applicationInfo.packageName)).trim();
					if(posAppShaKeys.contains(installedAppShaKey)){
						// Any one matching package with an accepted hash is enough; the flag is
						// never reset inside the loop.
						posAppInstalled4IMenu4u = true;
					}
				}
			}

		} catch (Throwable cause) {
			// On any failure the value found so far is returned, which is false if no match was
			// made before the error.
			AppLoggingUtility.logError(context, "isPOSAppInstalled: " + cause.getMessage());
		}
		return posAppInstalled4IMenu4u;
	}

	/**
	 * Hashes each signing certificate with SHA-1, which the "SHA" algorithm alias selects, and
	 * Base64-encodes it. With several signatures only the last one's hash is returned, and null
	 * comes back when the package is absent or anything throws.
	 */
	public static String getSHAKey(Context context, String packageName){
		String keyHash = null;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			Signature[] signatures = info.signatures;
			for (Signature signature : signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
				Log.e(" KeyHash", packageName + " : " + keyHash);
			}
		}  catch (Throwable cause) {
			AppLoggingUtility.logError(context, "getSHAKeyOfApp: " + cause.getMessage());
		}
		return keyHash;
	}

	public static String getString(Context context, int stringResourceId){
		return context.getResources().getString(stringResourceId);
	}

	/**
	 * Same package name scan as checkAndValidatePOSAppInstalled but without the signature check,
	 * so any build with either name counts.
	 */
	public static boolean isPosAppInstalled(Context context){
		boolean posAppInstalled4IMenu4u = false;
		try {
			PackageManager packageManager = context.getPackageManager();
			List<ApplicationInfo> applications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
			for (ApplicationInfo applicationInfo : applications){
				if(AppConstants.PACKAGE_NAME_POSBeta.equalsIgnoreCase(applicationInfo.packageName) ||
						AppConstants.PACKAGE_NAME_POSMain.equalsIgnoreCase(applicationInfo.packageName)){
					posAppInstalled4IMenu4u = true;
				}
			}
		} catch (Throwable cause) {
			AppLoggingUtility.logError(context, "isPosAppInstalled: " + cause.getMessage());
		}
		return posAppInstalled4IMenu4u;
	}

	public static void gotoPosApp(Context context){
		// The main build is preferred, and the beta build is tried only when the main one has no
		// launch intent; with neither, nothing happens.
		Intent launchMain = context.getPackageManager().getLaunchIntentForPackage(AppConstants.PACKAGE_NAME_POSMain);
		if (launchMain == null) {
			launchMain = context.getPackageManager().getLaunchIntentForPackage(AppConstants.PACKAGE_NAME_POSBeta);
		}
		if (launchMain != null) {
			launchMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(launchMain);
		}
	}

	 /**
	  * Yields one line such as "Health Message:
	  * AppVersion:<name>OrderSyncService:Y,...,LoginUserType:<type>,", with Y or N for each
	  * service and no comma after the version.
	  */
	 public static String getHealthCheckMessage(Context context){
		 PosServiceManager posServiceManager = new PosServiceManager(context);
		 StringBuilder sb = new StringBuilder();
		 sb.append("Health Message: ");
		 sb.append("AppVersion:"+AndroidAppUtil.getAppVersionName(context));
		 sb.append("OrderSyncService:"+(posServiceManager.isOrderSyncServiceRunning() ? "Y":"N")+",");
		 sb.append("POSSyncServerService:"+(posServiceManager.isPOSSyncServerABGServiceRunning() ? "Y":"N")+",");
		 sb.append("HTTP Server:"+(POSSyncServer.isSyncServerRunning() ? "Y":"N")+",");
		 sb.append("AppLifecycleStartService:"+(posServiceManager.isAppLifecycleStartServiceAlarmRunning() ? "Y":"N")+",");
		 sb.append("SocketIo:"+(RemoteClientMessageListener.isConnected() ? "Y":"N")+",");
		 sb.append("AppLifecycleStopService:"+(posServiceManager.isAppLifecycleStopServiceAlarmRunning() ? "Y":"N")+",");
		 sb.append("LoginUserId:"+RestoAppCache.getAppConfig(context).getUserLoginId()+",");
		 sb.append("LoginUserType:"+RestoAppCache.getAppConfig(context).getUserType()+",");

		 return sb.toString();
	}

}
