/*
 * Logs outgoing API requests in the SQLite table API_REQ_HISTORY_MASTER. createRequestStartEntry
 * inserts a row stamped with the current time and returns its id, which updateRequestEndEntry
 * later takes to stamp the end time and final status. getApiReqHistoryList reads rows back within
 * a start-time window, newest first, and deleteAllRecordsBeforeOneWeek prunes rows by start time.
 */
package com.elvania.imenu4u.pos.commonapp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvania.imenu4u.pos.commonapp.common.db.CommonDBHandler;
import com.elvania.imenu4u.pos.commonapp.vo.ApiRequestHistoryData;

import java.util.ArrayList;
import java.util.Date;

public class ApiRequestHistoryDBHandler extends CommonDBHandler {
	public static final String TABLE_NAME = "API_REQ_HISTORY_MASTER";
	public static final String TABLE_DDL = "CREATE TABLE "+TABLE_NAME+" (_id INTEGER PRIMARY KEY AUTOINCREMENT,URL TEXT,START_TIME LONG,END_TIME LONG,REQ_STATUS TEXT,ACTION_SUBACTION TEXT)";

	Context context;
	
	ApiRequestHistoryDBHandler(Context context) {
		super(context);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_DDL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade from a version below 1043, such as 1042, creates the table; from 1043 or
		// later the schema is left alone.
		if(oldVersion < 1043){
			db.execSQL(TABLE_DDL);
		}
	}

	public int createRequestStartEntry(String url, String actionSubAction){
		ContentValues entityDetails = new ContentValues();
		entityDetails.put("URL",url);
		entityDetails.put("ACTION_SUBACTION",actionSubAction);
		entityDetails.put("START_TIME",new Date().getTime());
		entityDetails.put("REQ_STATUS","C");
		// The new row id is narrowed to int; callers pass it to updateRequestEndEntry to close
		// this same row.
		return (int)createRecord(TABLE_NAME,entityDetails);
	}

	public int updateRequestEndEntry(int primaryRowId,  boolean error){
		SQLiteDatabase db = RestaurantAppDataBase.getDatabase();
		ContentValues entityDetails = new ContentValues();
		entityDetails.put("END_TIME",new Date().getTime());
		// An error stores F, otherwise C; the returned count is 0 when no row has that _id.
		entityDetails.put("REQ_STATUS",(error ? "F" : "C"));
		return db.update(TABLE_NAME, entityDetails, "_id=" + primaryRowId,null);
	}

	public ArrayList<ApiRequestHistoryData> getApiReqHistoryList(long start, long end){
		ArrayList<ApiRequestHistoryData> list = new ArrayList<ApiRequestHistoryData>();
		SQLiteDatabase db = RestaurantAppDataBase.getDatabase();
		Cursor cursor = null;
		try{
			// Both bounds are inclusive; when no row matches, the method returns an empty list
			// rather than null.
			String query = "SELECT * FROM " + TABLE_NAME +" WHERE START_TIME >= "+ start;
			query += " AND START_TIME <= "+end;
			query += " ORDER BY START_TIME DESC";
			cursor = db.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				do {
					list.add(getData(cursor));
				} while (cursor.moveToNext());
			}
		}finally{
			// This runs even if the query or the row mapping throws, so the cursor is released on
			// every path.
			releaseResoruces(cursor);
		}

		return list;
	}

	public void deleteAllRecordsBeforeOneWeek(long oneWeekBackTime){
		// The comparison is strictly less than, so a row starting exactly at the cutoff is kept.
		String whereClause = "(START_TIME < "+oneWeekBackTime+")";
		SQLiteDatabase db = RestaurantAppDataBase.getDatabase();
		db.delete(TABLE_NAME, whereClause, null);
	}

	private ApiRequestHistoryData getData(Cursor cursor){
		ApiRequestHistoryData data = new ApiRequestHistoryData();
		data.setAppId(cursor.getInt(cursor.getColumnIndex("_id")));
		data.setUrl(cursor.getString(cursor.getColumnIndex("URL")));
		data.setStartTime(cursor.getLong(cursor.getColumnIndex("START_TIME")));
		data.setEndTime(cursor.getLong(cursor.getColumnIndex("END_TIME")));
		data.setReqStatus(cursor.getString(cursor.getColumnIndex("REQ_STATUS")));
		data.setActionSubAction(cursor.getString(cursor.getColumnIndex("ACTION_SUBACTION")));
		return data;
	}
}
