package com.elvania.imenu4u.pos.commonapp.util;

import android.content.Context;

/** Split-bill data of the POS screens, kept in the preferences "OrderSplitData". */
public class OrderSplitUtil {
	private static final String PREFS = "OrderSplitData";

	/** Forgets every split (deactivation). */
	public static void clearAllSplitData(Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
	}
}
