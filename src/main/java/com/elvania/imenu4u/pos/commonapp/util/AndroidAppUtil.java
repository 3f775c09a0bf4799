package com.elvania.imenu4u.pos.commonapp.util;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.elvania.common.util.AppUtil;
import com.elvania.imenu4u.iserve4u.R;
import com.elvania.imenu4u.pos.commonapp.common.util.DateUtil;
import com.elvania.imenu4u.pos.commonapp.vo.AppConfigData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import timber.log.Timber;

/**
 * Android helpers of the app. Files live under getExternalFilesDir(null)/iServe4uPOS (the FileProvider's
 * external-files path). No method throws a checked exception.
 */
public class AndroidAppUtil {
	private static final String FILE_PROVIDER_AUTHORITY = "com.elvania.imenu4u.iserve4u.fileprovider";
	private static final String NOTIFICATION_CHANNEL = "pos213";
	/** Device type of this server in sync messages; devices use their user type (OM, WT, ...). */
	private static final String SYNC_SERVER_DEVICE_TYPE = "SS";
	private static final String LOGCAT_FILE_PREFIX = "logcat_";

	// ---------- activation and device ids ----------

	/** 1 once the setup data is stored (the config names the user this server acts as), else 0. */
	public static int getDeviceActivatedStatus(Context context) {
		AppConfigData appConfig = RestoAppCache.getAppConfig(context);
		return appConfig != null && appConfig.getCurrentLoginPersonId() > 0 ? 1 : 0;
	}

	public static boolean isDeviceActivated(Context context) {
		return getDeviceActivatedStatus(context) == 1;
	}

	/** "WT" + 5 = "WT5": the id devices use in sync message headers. */
	public static String getDeviceId(String objectType, int objectId) {
		return AppUtil.getStringValue(objectType) + objectId;
	}

	/** This server's id, e.g. "SS12"; "" before activation. */
	public static String getCurrentDeviceId(Context context) {
		return isDeviceActivated(context) ? getDeviceId(SYNC_SERVER_DEVICE_TYPE, RestoAppCache.getAppConfig(context).getCurrentLoginPersonId()) : "";
	}

	public static boolean isOrderManagerLoggedIn(Context context) {
		AppConfigData appConfig = RestoAppCache.getAppConfig(context);
		return appConfig != null && "OM".equalsIgnoreCase(appConfig.getUserType());
	}

	/** Order manager ("OM") or restaurant owner ("RO"). */
	public static boolean isOrderManagerOrRestOwnerLoggedIn(Context context) {
		AppConfigData appConfig = RestoAppCache.getAppConfig(context);
		return appConfig != null && ("OM".equalsIgnoreCase(appConfig.getUserType()) || "RO".equalsIgnoreCase(appConfig.getUserType()));
	}

	/** This app syncs the POS orders with the cloud, as the POS app does. */
	public static boolean isPOSApp() {
		return true;
	}

	public static boolean isMonitorApp() {
		return false;
	}

	public static boolean isNotificationApp() {
		return false;
	}

	/** Pairing code of a device id: upper-case hex of its String hash ("" for null). */
	public static String getHashCode(String value) {
		return value == null ? "" : Integer.toHexString(value.hashCode()).toUpperCase(Locale.ROOT);
	}

	// ---------- server URLs ----------

	/** Server URLs to try, each ending with "/": the stored one, else the given default. */
	public static String[] getServerURL(Context context, String defaultURL) {
		String url = URLUtil.getServerURL(context);
		return new String[]{withSlash(AppUtil.isBlankCheckNullStr(url) ? defaultURL : url)};
	}

	/** The stored server URL + "AppRequestProcessor?", ready for "_action=..&_subAction=..". */
	public static String getAppRequestProcessorURL(Context context) {
		return withSlash(URLUtil.getServerURL(context)) + "AppRequestProcessor?";
	}

	private static String withSlash(String url) {
		url = AppUtil.trim(url);
		return url.isEmpty() || url.endsWith("/") ? url : url + "/";
	}

	public static String getDeviceIpAddress(Context context) {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address)
						return address.getHostAddress();
				}
			}
		} catch (Throwable e) {
			Timber.e(e);
		}
		return "";
	}

	public static boolean isInternetAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	// ---------- folders and files ----------

	private static String getFolder(Context context, String subFolder) {
		File folder = new File(context.getExternalFilesDir(null), "iServe4uPOS/" + subFolder);
		folder.mkdirs();
		return folder.getAbsolutePath();
	}

	/** Same folder as POSAndroidAppUtil.getClientFolderPath: exports and their zips. */
	public static String getClientFolderPath(Context context) {
		return getFolder(context, "facility/client");
	}

	public static File getClientFile(Context context, String fileName) {
		return new File(getClientFolderPath(context), fileName);
	}

	/** Logcat dumps and the day's log zips. */
	public static String getLogFolderPathOfDocDirectory(Context context) {
		return getFolder(context, "logs");
	}

	/** Downloaded receipt PDFs. */
	public static File getReceiptFile(Context context, String fileName) {
		return new File(getFolder(context, "receipts"), fileName);
	}

	public static Uri getUriForFile(Context context, File file) {
		return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
	}

	/** Writes this process's logcat to logcat_<time>.txt in the log folder. */
	public static void saveLogcat(Context context) {
		try {
			String name = LOGCAT_FILE_PREFIX + DateUtil.getSimpleDateFormat(context, "yyyyMMdd_HHmmss").format(System.currentTimeMillis()) + ".txt";
			File file = new File(getLogFolderPathOfDocDirectory(context), name);
			Process process = new ProcessBuilder("logcat", "-d", "-f", file.getAbsolutePath()).start();
			process.waitFor();
		} catch (Throwable e) {
			Timber.e(e, "saveLogcat");
		}
	}

	/** The logcat files written between start and end (by modification time), oldest first. */
	public static List<File> getDayWiseLogFiles(Context context, long startTime, long endTime) {
		List<File> logFiles = new ArrayList<>();
		File[] files = new File(getLogFolderPathOfDocDirectory(context)).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.getName().startsWith(LOGCAT_FILE_PREFIX) && file.lastModified() >= startTime && file.lastModified() <= endTime)
					logFiles.add(file);
			}
		}
		Collections.sort(logFiles, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
		return logFiles;
	}

	/** Zips the existing files of the list into folderPath/zipName; null when there is none or on error. */
	public static File makeDayWiseZipFile(List<File> files, String folderPath, String zipName) {
		if (files == null)
			return null;
		File zipFile = new File(folderPath, zipName);
		int count = 0;
		byte[] buffer = new byte[8192];
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (File file : files) {
				if (file == null || !file.isFile())
					continue;
				zos.putNextEntry(new ZipEntry(file.getName()));
				try (InputStream in = new FileInputStream(file)) {
					int read;
					while ((read = in.read(buffer)) > 0)
						zos.write(buffer, 0, read);
				}
				zos.closeEntry();
				count++;
			}
		} catch (Throwable e) {
			Timber.e(e, "makeDayWiseZipFile %s", zipName);
			count = 0;
		}
		if (count == 0) {
			zipFile.delete();
			return null;
		}
		return zipFile;
	}

	// ---------- notifications ----------

	/**
	 * Shows msg in the one order-sync notification (id 0, which removeNotification(ctx, 0) clears);
	 * recordNo is shown as its number. Null title/channel: the app name and channel "pos213".
	 */
	public static void generateNotification(Context context, PendingIntent intent, String msg, boolean autoCancel, int recordNo,
			boolean onlyAlertOnce, String title, String channelId) {
		String channel = channelId == null ? NOTIFICATION_CHANNEL : channelId;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			manager.createNotificationChannel(new NotificationChannel(channel, "POS Order Sync Service", NotificationManager.IMPORTANCE_LOW));
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
				.setSmallIcon(R.drawable.imenu4u_logo)
				.setContentTitle(title == null ? context.getString(R.string.app_name) : title)
				.setContentText(msg)
				.setContentIntent(intent)
				.setAutoCancel(autoCancel)
				.setOnlyAlertOnce(onlyAlertOnce)
				.setNumber(recordNo);
		manager.notify(0, builder.build());
	}

	public static void removeNotification(Context context, int notificationId) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null)
			manager.cancel(notificationId);
	}

	// ---------- app, device and screen ----------

	/** {versionName, versionCode}; "" for each when unknown. */
	public static String[] getAppVersionInfo(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return new String[]{AppUtil.getStringValue(info.versionName), String.valueOf(PackageInfoCompat.getLongVersionCode(info))};
		} catch (PackageManager.NameNotFoundException e) {
			return new String[]{"", ""};
		}
	}

	public static String getAppVersionName(Context context) {
		return getAppVersionInfo(context)[0];
	}

	/** Battery charge in percent. */
	public static int getBatteryLevel(Context context) {
		BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
		return batteryManager == null ? 0 : batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
	}

	public static boolean isIgnoringBatteryOptimizations(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
	}

	public static void requestIgnoreBatteryOptimization(Activity activity) {
		try {
			activity.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
					Uri.parse("package:" + activity.getPackageName())));
		} catch (Throwable e) {
			Timber.e(e, "requestIgnoreBatteryOptimization");
		}
	}

	/** Opens the app's page in the Play Store app, or on the web without it. */
	public static void gotoAppPlaystore(Activity activity, String packageName) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (Throwable e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}

	public static boolean isPermissionGranted(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/** A null activity (a detached fragment's) counts as destroyed. */
	public static boolean isActivityDestroyed(Activity activity) {
		return activity == null || activity.isFinishing() || activity.isDestroyed();
	}

	public static String getString(Context context, int resId) {
		return context.getString(resId);
	}

	/** Text size in sp: larger on tablets. */
	public static float getFontSize4SearchView(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? 18f : 14f;
	}

	/** Fades in and out, endlessly. */
	public static Animation getBlinkAnimation(long durationMs) {
		Animation animation = new AlphaAnimation(0f, 1f);
		animation.setDuration(durationMs);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(Animation.INFINITE);
		return animation;
	}

	// ---------- time and numbers ----------

	public static String getCurrentTime(Context context) {
		return DateUtil.getDateTimeStr(context, System.currentTimeMillis());
	}

	public static double getTimeDifferenceInMin(long laterTime, long earlierTime) {
		return (laterTime - earlierTime) / 60000.0;
	}

	/** 0 when the amounts are equal to the cent, else the sign of a - b. */
	public static int compareFloat(float a, float b) {
		return Math.round(a * 100) == Math.round(b * 100) ? 0 : Float.compare(a, b);
	}

	/** True when the two values differ by less than 0.01 (float sums of the same data). */
	public static boolean compareFloatNearBy(float localValue, float remoteValue) {
		return Math.abs(localValue - remoteValue) < 0.01f;
	}

	public static boolean isBlank(String s) {
		return AppUtil.isBlank(s);
	}

	public static boolean isNotBlank(String s) {
		return AppUtil.isNotBlank(s);
	}

	public static float parseFloat(String s) {
		try {
			return AppUtil.isBlank(s) ? 0f : Float.parseFloat(s.trim());
		} catch (NumberFormatException e) {
			return 0f;
		}
	}

	public static long parseLong(String s) {
		return AppUtil.parseLong(s);
	}

	public static String getValueAtIndex(String[] arr, int idx) {
		return AppUtil.getValAtIndex(arr, idx);
	}

	public static int getIntValueAtIndex(String[] arr, int idx) {
		return AppUtil.getIntValAtIndex(arr, idx);
	}

	public static long getLongValueAtIndex(String[] arr, int idx) {
		return AppUtil.getLongValAtIndex(arr, idx);
	}

	public static float getFloatValueAtIndex(String[] arr, int idx) {
		return AppUtil.getFloatValAtIndex(arr, idx);
	}
}
