/*
 * Stores the order-manager list as rows mapped from OrderManagerData by the CommonDBHandler base.
 * Rows are cleared with deleteOrderManagerList, added one per createRecord, and read back sorted
 * by _id.
 */
package com.elvania.imenu4u.pos.commonapp.db;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.CommonDBHandler;
import com.elvania.imenu4u.pos.commonapp.vo.OrderManagerData;

import java.util.ArrayList;

public class OrderManagerListDBHandler extends CommonDBHandler {
	public static final String TABLE_NAME = "ORDER_MANAGER_LIST_MASTER";

	public OrderManagerListDBHandler(Context context) {
		super(context, TABLE_NAME, OrderManagerData.class, null, null);
	}

	public void deleteOrderManagerList() {
		delete(null);
	}

	public void createRecord(OrderManagerData orderManager) {
		insert(toValues(orderManager));
	}

	public ArrayList<OrderManagerData> getOrderManagerList() {
		return getList(null, "_id");
	}
}
