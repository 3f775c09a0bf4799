package com.elvania.imenu4u.pos.commonapp.util;

import android.content.Context;

/** The cloud server URL (ending with "/") that activated this server; kept in the "iMenu4u" preferences. */
public class URLUtil {

	private static final String PREFS = "iMenu4u";
	private static final String KEY_SERVER_URL = "serverURL";

	public static void setServerURL(Context ctx, String url) {
		ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_SERVER_URL, url).commit();
	}

	/** "" when no server URL is stored. */
	public static String getServerURL(Context ctx) {
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SERVER_URL, "");
	}

	public static void clearURLs(Context ctx) {
		ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_SERVER_URL).commit();
	}
}
