package com.elvania.imenu4u.pos.commonapp.util;

import android.content.Context;

import androidx.annotation.NonNull;

import timber.log.Timber;

/**
 * Logcat tree whose tags start with the app tag (e.g. "syncserver:DataSyncService"), so the app's
 * lines can be filtered by it.
 */
public class CustomTimberDebugTree extends Timber.DebugTree {
	private final String appTag;

	public CustomTimberDebugTree(String tag, Context context) {
		this.appTag = tag;
	}

	@Override
	protected String createStackElementTag(@NonNull StackTraceElement element) {
		return appTag + ":" + super.createStackElementTag(element);
	}
}
