package com.elvania.syncserver.localsync.localservice;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.elvania.imenu4u.pos.commonapp.localservice.LocalOrderManagerService;

/**
 * Reads what the POS app (com.elvania.imenu4u.iserve4upos, installed beside this app) hands over
 * through its exported provider: one row with the sync server's activation key and the cloud URL.
 */
public class LocalOrderManagerServiceExt extends LocalOrderManagerService {

	public static final String POS_APP_AUTHORITY = "com.elvania.imenu4u.iserve4upos.syncserver.provider";
	public static final Uri SYNC_SERVER_LOGIN_URI = Uri.parse("content://" + POS_APP_AUTHORITY + "/SyncServerLogin");
	public static final String COL_ACTIVATION_KEY = "activationKey";
	public static final String COL_SERVER_URL = "serverURL";

	public LocalOrderManagerServiceExt(Context context) {
		super(context);
	}

	/** The activation key the POS app stored for this sync server; blank when it has none. */
	public String getSyncServerLoginDetails() {
		return readPosAppValue(COL_ACTIVATION_KEY);
	}

	/** The cloud server URL set in the POS app (ending with its separator); blank when none. */
	public String getServerURLFromPOSApp() {
		return readPosAppValue(COL_SERVER_URL);
	}

	private String readPosAppValue(String column) {
		// A missing POS app (no provider) gives a null cursor; a SecurityException is left to the caller.
		try (Cursor cursor = context.getContentResolver().query(SYNC_SERVER_LOGIN_URI, new String[]{column}, null, null, null)) {
			if (cursor == null || !cursor.moveToFirst() || cursor.isNull(0)) {
				return "";
			}
			return cursor.getString(0);
		}
	}
}
