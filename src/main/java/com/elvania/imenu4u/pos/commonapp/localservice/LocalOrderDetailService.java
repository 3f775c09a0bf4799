package com.elvania.imenu4u.pos.commonapp.localservice;

import android.content.ContentValues;
import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.db.OrderDetailDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.WaiterOrderDetailOptionDBHandler;
import com.elvania.imenu4u.pos.commonapp.vo.OrderDetailData;
import com.elvania.imenu4u.pos.commonapp.vo.OrderDetailOptionData;

import java.io.File;
import java.util.ArrayList;

/** Order lines stored on this server; special menu lines have MENU_ID <= 0. */
public class LocalOrderDetailService extends CommonLocalService {

    public LocalOrderDetailService(Context context) {
        super(context);
    }

    private OrderDetailDBHandler details() {
        return DatabaseManager.getInstance(context).getOrderDetailDBHandler();
    }

    private WaiterOrderDetailOptionDBHandler options() {
        return DatabaseManager.getInstance(context).getWaiterOrderDetailOptionDBHandler();
    }

    /** A line from a POS, marked for the cloud: inserted or written over the stored one; its options replace the stored ones when sent. */
    public void saveOrderDetail(OrderDetailData detail) {
        if (details().isStored(detail.getOrdDetailUID())) {
            details().updateRecord(detail);
            ContentValues values = new ContentValues();
            values.put(OrderDetailDBHandler.SYNC_FLAG, "Y");
            details().updateOrderDetail(detail.getOrdDetailUID(), values);
        } else {
            details().createRecord(detail, true);
        }
        if (detail.getListOrderDetailOption() != null) {
            options().deleteOptions4Line(detail.getOrdDetailUID());
            for (OrderDetailOptionData option : detail.getListOrderDetailOption())
                options().createRecord(option, detail.getOrdUID(), detail.getOrdDetailUID(), true);
        }
    }

    /** The order's lines, each with its (not deleted) options; null options when it has none. */
    public ArrayList<OrderDetailData> getOrderDetailListWithModifOptions(String ordUID) {
        ArrayList<OrderDetailData> list = details().getOrderDetailList(ordUID);
        for (OrderDetailData detail : list)
            detail.setListOrderDetailOption(options().getOrderDetailOptionList(detail.getOrdDetailUID(), false, "N"));
        return list;
    }

    /**
     * The order's special menu lines; only those waiting for the cloud when onlyUnsynced. The only
     * caller passes (ordUID, 0, false, true, 0, null): the other arguments select nothing more.
     */
    public ArrayList<OrderDetailData> getOrderDetailSpecialMenuList(String ordUID, int orderPart, boolean onlyKitchenPrinted,
                                                                    boolean onlyUnsynced, int odSplitCount, String orderDetailStatus) {
        return details().getSpecialMenuList(ordUID, onlyUnsynced);
    }

    /** Spelled as its callers use it; the second argument (always 0) is not used. */
    public boolean isOrderDetailsExits(String ordUID, int unused) {
        return details().getOrderDetailCount(ordUID) > 0;
    }

    /** Stores the server's line item id; the line leaves the sync unless it changed after it was read. */
    public void updateSpecialMenuAfterSync(OrderDetailData detail, String ordDetailUID, int lineItemId) {
        ContentValues values = new ContentValues();
        values.put("ORDER_LINE_ITEM_ID", lineItemId);
        if (details().getUpdatedTime(ordDetailUID) <= detail.getUpdatedTime())
            values.put(OrderDetailDBHandler.SYNC_FLAG, "N");
        details().updateOrderDetail(ordDetailUID, values);
        detail.setOrderLineItemId(lineItemId);
    }

    /** Either comma list of server ids may be blank. */
    public void updateKitchenPrintSyncStatusAsDone(String orderDetailIds, String lineItemIds) {
        details().updateKitchenPrintSyncStatus(orderDetailIds, lineItemIds, "N");
    }

    public void deleteOrderDetails4Order(String ordUID) {
        details().deleteOrderDetails4Order(ordUID);
        options().deleteOptions4Order(ordUID);
    }

    public File exportOrderDetailDataToCSVFile() {
        return details().exportToCSVFile(context.getCacheDir());
    }
}
