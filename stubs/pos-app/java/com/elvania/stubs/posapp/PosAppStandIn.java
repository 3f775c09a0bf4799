package com.elvania.stubs.posapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the POS app (package com.elvania.imenu4u.iserve4upos) that is installed beside the sync
 * server on a real device. Under Robolectric it "installs" that package (with a launcher activity, so
 * POSAndroidAppUtil finds and opens it) and its exported provider, which hands over the sync server's
 * activation key and the cloud URL in one row (columns activationKey, serverURL; authority and path as
 * LocalOrderManagerServiceExt reads them).
 */
public class PosAppStandIn extends ContentProvider {

	public static final String PACKAGE = "com.elvania.imenu4u.iserve4upos";
	public static final String AUTHORITY = PACKAGE + ".syncserver.provider";

	private static String activationKey;
	private static String serverUrl;

	/** Installs the POS app with the given hand-over values (null: the POS app has none). */
	public static void install(Context context, String key, String cloudUrl) {
		activationKey = key;
		serverUrl = cloudUrl;
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		info.applicationInfo.name = "POS";
		shadowOf(context.getPackageManager()).installPackage(info);

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE);
		ResolveInfo resolveInfo = new ResolveInfo();
		resolveInfo.activityInfo = new ActivityInfo();
		resolveInfo.activityInfo.packageName = PACKAGE;
		resolveInfo.activityInfo.name = PACKAGE + ".MainActivity";
		resolveInfo.activityInfo.applicationInfo = info.applicationInfo;
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(launcher, resolveInfo);

		ProviderInfo providerInfo = new ProviderInfo();
		providerInfo.authority = AUTHORITY;
		providerInfo.packageName = PACKAGE;
		providerInfo.exported = true;
		Robolectric.buildContentProvider(PosAppStandIn.class).create(providerInfo);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] columns = projection != null ? projection : new String[]{"activationKey", "serverURL"};
		MatrixCursor cursor = new MatrixCursor(columns);
		if (activationKey == null && serverUrl == null) {
			return cursor;
		}
		Object[] row = new Object[columns.length];
		for (int i = 0; i < columns.length; i++) {
			row[i] = "activationKey".equals(columns[i]) ? activationKey : "serverURL".equals(columns[i]) ? serverUrl : null;
		}
		cursor.addRow(row);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.item/SyncServerLogin";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
