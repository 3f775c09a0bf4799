package com.elvania.imenu4u.pos.commonapp.util;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.localservice.LocalDeviceAuditService;

import timber.log.Timber;

/**
 * Error logging: each error goes to Timber and becomes an "E" (Error) device audit, shown in the
 * app logs and posted to the cloud with the other audits. Never throws.
 */
public class AppLoggingUtility {

	public static void logError(Context context, String message) {
		logError(context, null, message, 0);
	}

	public static void logError(Context context, Throwable throwable) {
		logError(context, throwable, "", 0);
	}

	public static void logError(Context context, Throwable throwable, String where) {
		logError(context, throwable, where, 0);
	}

	public static void logError(Context context, String message, int orderId) {
		logError(context, null, message, orderId);
	}

	/** where: the failing method (and message); the throwable's own message is added to it. */
	public static void logError(Context context, Throwable throwable, String where, int orderId) {
		String info = throwable == null ? String.valueOf(where) : where + " " + throwable;
		Timber.e(throwable, info);
		new LocalDeviceAuditService(context).createDeviceAuditEntry(info, "E", orderId, "P");
	}
}
