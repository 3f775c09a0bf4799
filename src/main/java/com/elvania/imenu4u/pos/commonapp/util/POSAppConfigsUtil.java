package com.elvania.imenu4u.pos.commonapp.util;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.pml.appconfigmap.service.AppConfigMapConstants;

/**
 * Readers of the POS config that activation downloads into POS_CONFIG_MAP. Flags are "Y"/"N";
 * a value that was not downloaded gives the default.
 */
public class POSAppConfigsUtil {

	private static final int DEFAULT_DATA_SYNC_FREQ_IN_MIN = 15;

	/** Minutes between data-sync runs; never 0, which would re-fire the alarm at once. */
	public static int getDataSyncServiceRunninngFreqInMin(Context ctx) {
		try {
			int minutes = Integer.parseInt(getConfigValue(ctx, AppConfigMapConstants.POS_APP_CONFIG_DataSyncServiceFreqInMin).trim());
			return minutes > 0 ? minutes : DEFAULT_DATA_SYNC_FREQ_IN_MIN;
		} catch (RuntimeException e) {
			return DEFAULT_DATA_SYNC_FREQ_IN_MIN;
		}
	}

	/** "" when none is configured. */
	public static String getSocketIoServerUrl(Context ctx) {
		String url = getConfigValue(ctx, "APP_CONFIG_SOCKET_IO_SERVER_URL");
		return url != null ? url : "";
	}

	public static boolean isAllowRemoteConnection4Waiter(Context ctx) {
		return isEnabled(ctx, "APP_CONFIG_ALLOW_REMOTE_CONN_4_WAITER");
	}

	public static boolean isAppTestModeEnabled(Context ctx) {
		return isEnabled(ctx, AppConfigMapConstants.POS_APP_CONFIG_AppTestMode);
	}

	public static boolean isPdfPrinterEnabled(Context ctx) {
		return isEnabled(ctx, AppConfigMapConstants.POS_APP_CONFIG_PrintPdfReceipt);
	}

	static boolean isEnabled(Context ctx, String key) {
		return "Y".equalsIgnoreCase(getConfigValue(ctx, key));
	}

	/** Null when the value was not downloaded. */
	static String getConfigValue(Context ctx, String key) {
		return DatabaseManager.getInstance(ctx).getPOSConfigMapDBHandler().getConfigValue(key);
	}
}
