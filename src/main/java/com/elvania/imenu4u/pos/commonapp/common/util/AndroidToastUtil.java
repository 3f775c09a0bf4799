/*
 * Shows a message as a short toast and an error as a long one. Call these from the main thread,
 * since Toast needs a Looper.
 */
package com.elvania.imenu4u.pos.commonapp.common.util;

import android.content.Context;
import android.widget.Toast;

public class AndroidToastUtil {

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/** Errors stay on screen longer. */
	public static void showErrorToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
