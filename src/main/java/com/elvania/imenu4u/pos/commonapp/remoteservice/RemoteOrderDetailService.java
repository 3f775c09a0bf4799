/*
 * Talks to the cloud about order lines: it cancels one line (a1034/s2096) and downloads all lines
 * of an order into the local order detail table (a1040, s1074 by order id, s2584 by external order
 * id). Both downloads share downloadOrderDetails. It tags each row with the local ordUID, gives
 * lines without a UID a fresh one, updates lines already stored for that order and inserts the
 * rest. Cancelling clears the line's SYNC_FLAG only after the cloud answers with success.
 */
package com.elvania.imenu4u.pos.commonapp.remoteservice;

import android.content.ContentValues;
import android.content.Context;

import com.elvania.common.util.AppUtil;
import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.common.exception.ApplicationException;
import com.elvania.imenu4u.pos.commonapp.common.service.ServerCommunicationService;
import com.elvania.imenu4u.pos.commonapp.common.vo.ResponseVO;
import com.elvania.imenu4u.pos.commonapp.common.vo.RowVO;
import com.elvania.imenu4u.pos.commonapp.db.OrderDetailDBHandler;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.imenu4u.pos.commonapp.util.UIDGenerator;
import com.elvania.imenu4u.pos.commonapp.vo.OrderDetailData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RemoteOrderDetailService extends ServerCommunicationService {

    public RemoteOrderDetailService(Context context) {
        super(context);
    }

    /** Cancels the line in the cloud; on "Y" the line no longer waits for a push. */
    public boolean cancelOrderDetail(String ordUID, OrderDetailData orderDetailData) throws ApplicationException {
        Map<String, String> request = createRequestObject(RestoAppCache.getAppConfig(context));
        request.put("orderUID", ordUID);
        request.put("ordDetailUID", orderDetailData.getOrdDetailUID());
        request.put("orderDetailId", String.valueOf(orderDetailData.getOrderDetailId()));
        request.put("lineItemId", String.valueOf(orderDetailData.getOrderLineItemId()));
        request.put("cancelNotes", orderDetailData.getCancelNotes());
        // A refused cancel returns false and leaves SYNC_FLAG untouched.
        if (!isSuccess(processServerRequestInSyncMode(request, "a1034", "s2096"))) {
            return false;
        }
        ContentValues values = new ContentValues();
        // Only the sync flag column is written; the other columns of the stored line keep their
        // values.
        values.put(OrderDetailDBHandler.SYNC_FLAG, "N");
        DatabaseManager.getInstance(context).getOrderDetailDBHandler().updateOrderDetail(orderDetailData.getOrdDetailUID(), values);
        return true;
    }

    /** Downloads the order's lines into the local order ordUID; an error answer throws. */
    public ArrayList<OrderDetailData> getOrderDetailList_sync(int orderId, String ordUID, String orderStatus) throws ApplicationException {
        return downloadOrderDetails("orderId", orderId, ordUID, "s1074");
    }

    public ArrayList<OrderDetailData> getExtOrderDetailList_sync(int orderId, String ordUID) throws ApplicationException {
        return downloadOrderDetails("extOrderId", orderId, ordUID, "s2584");
    }

    private ArrayList<OrderDetailData> downloadOrderDetails(String idKey, int orderId, String ordUID, String subAction) throws ApplicationException {
        Map<String, String> request = createRequestObject(RestoAppCache.getAppConfig(context));
        request.put(idKey, String.valueOf(orderId));
        request.put("orderUID", ordUID);
        ResponseVO responseVO = processServerRequestInSyncMode(request, "a1040", subAction);
        // Unlike the cancel call, an error answer throws with the cloud's message instead of
        // returning a fallback.
        if (responseVO.hasErrors()) {
            throw new ApplicationException(responseVO.getErrorMessage());
        }
        OrderDetailDBHandler handler = DatabaseManager.getInstance(context).getOrderDetailDBHandler();
        // The UIDs of lines already stored under this ordUID decide between update and insert.
        // Example: stored {A, B}, cloud rows A, C and one with a blank UID: A is updated, C and
        // the blank one are inserted, and B stays as it was because nothing deletes it.
        Set<String> stored = new HashSet<>();
        for (OrderDetailData detail : handler.getOrderDetailList(ordUID)) {
            stored.add(detail.getOrdDetailUID());
        }
        ArrayList<OrderDetailData> list = new ArrayList<>();
        for (RowVO row : responseVO.getTable()) {
            // The local ordUID overrides whatever the cloud sent, so downloaded lines attach to
            // the local order.
            row.put("ordUID", ordUID);
            if (AppUtil.isBlank(row.get("ordDetailUID"))) {
                // A row without ordDetailUID gets a newly generated one (argument "d"), which is
                // never in the stored set, so that line is inserted.
                row.put("ordDetailUID", UIDGenerator.generateUIDAfterDownload(context, "d"));
            }
            OrderDetailData detail = toBean(row, OrderDetailData.class);
            if (stored.contains(detail.getOrdDetailUID())) {
                handler.updateRecord(detail);
            } else {
                handler.createRecord(detail, false);
            }
            // The returned list holds updated and inserted lines alike, in the order the cloud
            // sent them.
            list.add(detail);
        }
        return list;
    }
}
