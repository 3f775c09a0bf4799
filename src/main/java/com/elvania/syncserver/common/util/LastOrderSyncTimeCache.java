/*
 * Keeps four sync markers, the last order time and id and the last external order time and id, in
 * the store behind LocalAppServiceExt, with an in-process copy as backup. Each setter writes the
 * static field first and then the store. Each getter reads the store and falls back to the static
 * field when the stored value is zero or negative. The static fields start at 0 and last only as
 * long as the process, so after a restart a non-positive stored value is returned as 0.
 */
package com.elvania.syncserver.common.util;

import android.content.Context;

import com.elvania.syncserver.localsync.localservice.LocalAppServiceExt;

import timber.log.Timber;

public class LastOrderSyncTimeCache {
	
	/**
	 * Fallback copies, written only by the setters below; zero means nothing has been set in this
	 * process.
	 */
	private static long cachedLastOrderTime = 0;
	private static int cachedLastOrderId = 0;
	
	private static long cachedLastExtOrderTime = 0;
	private static int cachedLastExtOrderId = 0;

	
	public static long getLastOrderTime(Context context) {
		LocalAppServiceExt localAppServiceExt = new LocalAppServiceExt(context);
		long lastOrderTimeFromApp = localAppServiceExt.getLastOrderTime();
		// For example, a stored 0 with a cached 1712 returns 1712, while a stored 1800 is returned
		// as is, whatever the cache holds.
		if(lastOrderTimeFromApp <= 0){
			lastOrderTimeFromApp = cachedLastOrderTime;
			Timber.d("Last Order time was zero from SharedPreferences. CachedTime is %s", lastOrderTimeFromApp);
		}
		return lastOrderTimeFromApp;
	}

	public static void setLastOrderTime(Context context, long cachedLastOrderTime) {
		// Updated before the store write, so the fallback holds the new value even if persisting
		// it fails; non-positive values are still written, just with an extra log line.
		LastOrderSyncTimeCache.cachedLastOrderTime = cachedLastOrderTime;
		if(cachedLastOrderTime <= 0){
			Timber.i("Last Order time set to zero");
		}
		LocalAppServiceExt localAppServiceExt = new LocalAppServiceExt(context);
		localAppServiceExt.setLastOrderTime(cachedLastOrderTime);
	}

	public static int getLastOrderIdFromApp(Context context) {
		LocalAppServiceExt localAppServiceExt = new LocalAppServiceExt(context);
		int lastOrderIdFromApp = localAppServiceExt.getLastOrderIdFromApp();
		if(lastOrderIdFromApp <= 0){
			lastOrderIdFromApp = cachedLastOrderId;
			Timber.d("Last Order id was zero from SharedPreferences. cachedLastOrderId is %s", lastOrderIdFromApp);
		}
		return lastOrderIdFromApp;
	}

	public static void setLastOrderIdFromApp(Context context, int cachedLastOrderId) {
		LastOrderSyncTimeCache.cachedLastOrderId = cachedLastOrderId;
		if(cachedLastOrderId <= 0){
			Timber.i( "Last Order Id set to zero");
		}
		LocalAppServiceExt localAppServiceExt = new LocalAppServiceExt(context);
		localAppServiceExt.setLastOrderIdFromApp(cachedLastOrderId);
	}

////////////////////////////For Last External Order Time and Id///////////////////////////////////////////////
	
	public static long getLastExternalOrderTime(Context context) {
		LocalAppServiceExt localAppServiceExt = new LocalAppServiceExt(context);
		long lastOrderTimeFromApp = localAppServiceExt.getLastExternalOrderTime();
		if(lastOrderTimeFromApp <= 0){
			lastOrderTimeFromApp = cachedLastExtOrderTime;
			Timber.d("Last External Order time was zero from SharedPreferences. CachedTime is %s", lastOrderTimeFromApp);
		}
		return lastOrderTimeFromApp;
	}

	public static void setLastExternalOrderTime(Context context, long cachedLastExtOrderTime) {
		LastOrderSyncTimeCache.cachedLastExtOrderTime = cachedLastExtOrderTime;
		if(cachedLastExtOrderTime <= 0){
			Timber.i("Last External Order time set to zero");
		}
		LocalAppServiceExt localAppServiceExt = new LocalAppServiceExt(context);
		localAppServiceExt.setLastExternalOrderTime(cachedLastExtOrderTime);
	}

	public static int getLastExtOrderIdFromApp(Context context) {
		LocalAppServiceExt localAppServiceExt = new LocalAppServiceExt(context);
		// Same fallback rule as the plain order id, but against the external order fields.
		int lastOrderIdFromApp = localAppServiceExt.getExtLastOrderIdFromApp();
		if(lastOrderIdFromApp <= 0){
			lastOrderIdFromApp = cachedLastExtOrderId;
			Timber.d("Last EXT Order id was zero from SharedPreferences. cachedLastExtOrderId is %s", lastOrderIdFromApp);
		}
		return lastOrderIdFromApp;
	}

	public static void setLastExtOrderIdFromApp(Context context, int cachedLastExtOrderId) {
		LastOrderSyncTimeCache.cachedLastExtOrderId = cachedLastExtOrderId;
		if(cachedLastExtOrderId <= 0){
			Timber.i( "Last EXT Order Id set to zero");
		}
		LocalAppServiceExt localAppServiceExt = new LocalAppServiceExt(context);
		localAppServiceExt.setExtLastOrderIdFromApp(cachedLastExtOrderId);
	}

	
}
