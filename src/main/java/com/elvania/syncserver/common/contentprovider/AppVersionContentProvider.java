/*
 * Exposes the APP_STATE_DATA table read-only to other apps under its own authority, in the same
 * way as the app config provider. The static UriMatcher accepts AppVersionProvider and one segment
 * beneath it, and query and getType switch on that match. Query reads through the readable
 * database of the DatabaseManager singleton, and every write path either throws or reports no rows
 * changed.
 */
package com.elvania.syncserver.common.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;

import java.util.HashMap;

import timber.log.Timber;

public class AppVersionContentProvider extends ContentProvider{

	/*
	 * defining authority so that other application can access it
	 */
	static final String PROVIDER_NAME = "com.elvania.syncserver.appversion.provider";

	/*
	 * defining content URI
	 */
	static final String URL = "content://com.elvania.syncserver.appconfig.provider/AppConfigsProvider";

	static final UriMatcher uriMatcher;
	static{
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		/*
		 * Adding a URI to the matcher which will match against the provider path
		 * and return success when a match occurs
		 */
		uriMatcher.addURI(PROVIDER_NAME, "AppVersionProvider", AppVersionContentProvider.uriCode);
		uriMatcher.addURI(PROVIDER_NAME, "AppVersionProvider/*", AppVersionContentProvider.uriCode);
	}

	/**
	 * Compile-time constant, which is why the static block above can use it before this
	 * declaration and the switch can use it as a case label.
	 */
	static final int uriCode = 1;
	private static HashMap<String, String> values;


	@Override
	public boolean onCreate() {
		Context context = getContext();
		DatabaseManager dbManager = DatabaseManager.getInstance(context);
		// Reports a failed start only when no DatabaseManager instance comes back for this
		// context.
		return (dbManager != null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		try{
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables("APP_STATE_DATA");

			// Any failure in this block, including the unknown-URI exception, is logged by the
			// catch and becomes a null return.
			switch (uriMatcher.match(uri)) {
				case uriCode:
					break;
				default:
					throw new IllegalArgumentException("Unknown URI " + uri);
			}

			// Passes the projection alone, so each query returns the whole table regardless of
			// selection, arguments or sort order.
			Cursor cursor = qb.query(DatabaseManager.getInstance(getContext()).getReadableDatabase(),
					projection, null, null, null, null, null);

			// make sure that potential listeners are getting notified
			cursor.setNotificationUri(getContext().getContentResolver(), uri);

			return cursor;
		}catch (Exception e){
			Timber.e(e);
		}
		return null;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
			case uriCode:
				return "vnd.android.cursor.dir/AppVersionProvider";
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentValues) {
		throw new SQLiteException("Failed to add a record into " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Nothing is deleted; callers always see a count of zero, and update behaves the same.
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
		return 0;
	}
}
