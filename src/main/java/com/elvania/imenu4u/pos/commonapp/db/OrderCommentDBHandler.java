package com.elvania.imenu4u.pos.commonapp.db;

import android.content.ContentValues;
import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.CommonDBHandler;
import com.elvania.imenu4u.pos.commonapp.vo.OrderCommentData;

import java.util.ArrayList;

/**
 * Order notes, one column per OrderCommentData field (key APP_COMMENT_ID; COMMENT_ID is the server
 * id). SYNC_FLAG "Y" while a note waits for the cloud; STATUS "P" marks a note deleted locally.
 */
public class OrderCommentDBHandler extends CommonDBHandler {
	public static final String TABLE_NAME = "ORDER_COMMENT_MASTER";

	public OrderCommentDBHandler(Context context) {
		super(context, TABLE_NAME, OrderCommentData.class, "appCommentId", null);
	}

	/** Returns the local id. */
	public int createRecord(OrderCommentData comment) {
		return insert(toValues(comment));
	}

	/** Rows updated: 0 when no stored note has the comment's server id. */
	public int updateRecordByServerId(OrderCommentData comment) {
		if (comment.getCommentId() <= 0)
			return 0;
		return update(toValues(comment), "COMMENT_ID = ?", String.valueOf(comment.getCommentId()));
	}

	public ArrayList<OrderCommentData> getOrderCommentList(String ordUID) {
		return getList("ORD_UID = ? AND STATUS IS NOT 'P'", "APP_COMMENT_ID", ordUID);
	}

	/** Null when nothing waits, so no empty request is sent. */
	public ArrayList<OrderCommentData> getOrderCommentList2Sync2Cloud() {
		ArrayList<OrderCommentData> list = getList("SYNC_FLAG = 'Y'", "APP_COMMENT_ID");
		return list.isEmpty() ? null : list;
	}

	/** Stores the server id of a note just created in the cloud; the note is then synced. */
	public void updateCommentId(int appCommentId, int serverCommentId) {
		ContentValues values = new ContentValues();
		values.put("COMMENT_ID", serverCommentId);
		values.put("SYNC_FLAG", "N");
		update(values, "APP_COMMENT_ID = ?", String.valueOf(appCommentId));
	}

	public void markSyncFlagOff(int appCommentId) {
		ContentValues values = new ContentValues();
		values.put("SYNC_FLAG", "N");
		update(values, "APP_COMMENT_ID = ?", String.valueOf(appCommentId));
	}

	public void deleteRecord(int appCommentId) {
		delete("APP_COMMENT_ID = ?", String.valueOf(appCommentId));
	}

	public void deleteAllRecords() {
		delete(null);
	}

	public void deleteComments4Order(String ordUID) {
		delete("ORD_UID = ?", ordUID);
	}
}
