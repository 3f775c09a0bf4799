package com.elvania.imenu4u.pos.commonapp.util;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.vo.AppConfigData;
import com.elvania.imenu4u.pos.commonapp.vo.AppStateData;

/**
 * In-memory copies of the app config and app state rows. Writers of those rows call the
 * reinitialize methods so readers see the new values.
 */
public class RestoAppCache {

	private static AppConfigData appConfig;
	private static AppStateData appState;

	/** Null while the sync server is not activated (no config row). */
	public static synchronized AppConfigData getAppConfig(Context ctx) {
		if (appConfig == null)
			appConfig = DatabaseManager.getInstance(ctx).getAppConfigDBHandler().getAppConfig();
		return appConfig;
	}

	/** Never null: a blank state (all 0) until a state row is stored. */
	public static synchronized AppStateData getAppState(Context ctx) {
		if (appState == null)
			appState = DatabaseManager.getInstance(ctx).getAppStateDBHandler().getAppState();
		return appState != null ? appState : new AppStateData();
	}

	public static synchronized void reinitializeAppConfig(Context ctx) {
		appConfig = DatabaseManager.getInstance(ctx).getAppConfigDBHandler().getAppConfig();
	}

	public static synchronized void reinitializeAppState(Context ctx) {
		appState = DatabaseManager.getInstance(ctx).getAppStateDBHandler().getAppState();
	}
}
