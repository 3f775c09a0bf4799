package com.elvania.imenu4u.pos.commonapp.remoteservice;

import android.content.ContentValues;
import android.content.Context;

import com.elvania.common.util.AppUtil;
import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.common.exception.ApplicationException;
import com.elvania.imenu4u.pos.commonapp.common.service.ServerCommunicationService;
import com.elvania.imenu4u.pos.commonapp.common.vo.ResponseVO;
import com.elvania.imenu4u.pos.commonapp.db.OrderDBHandler;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.imenu4u.pos.commonapp.vo.OrderData;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

/**
 * Order calls the POS apps share; the sync server's order sync lives in RemoteOrderServiceExt.
 */
public class RemoteOrderService extends ServerCommunicationService {

    /** Sources of orders taken on the POS itself; a download stores them blank. */
    protected Set<String> setDefaultOrderSources = new HashSet<>(Arrays.asList("POS", "null"));

    public RemoteOrderService(Context context) {
        super(context);
    }

    protected boolean isOrderDetailDownloaded(OrderData order) {
        return !DatabaseManager.getInstance(context).getOrderDetailDBHandler().getOrderDetailList(order.getOrdUID()).isEmpty();
    }

    /** Returns true and clears the order's pending flag once the cloud took the change. */
    public boolean updateDeliveryDoneBy_Sync(int serverOrderId, String deliveryDoneBy, String ordUID) throws ApplicationException {
        Map<String, String> request = createRequestObject(RestoAppCache.getAppConfig(context));
        request.put("orderId", String.valueOf(serverOrderId));
        request.put("deliveryDoneBy", deliveryDoneBy);
        if (!isSuccess(processServerRequestInSyncMode(request, "a1034", "s2524"))) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(OrderDBHandler.SYNC_FLAG_DELIVERY_DONE_BY, "N");
        DatabaseManager.getInstance(context).getOrderDBHandler().updateOrder(ordUID, values);
        return true;
    }

    /**
     * Tells the cloud the order's phone number was checked on a POS. On "Y" the order keeps the
     * cloud's customer id and counts as validated; any failure gives "N".
     */
    public String markValidPhoneNo4Order(OrderData order, boolean isResend) {
        try {
            Map<String, String> request = createRequestObject(RestoAppCache.getAppConfig(context));
            request.put("orderId", String.valueOf(order.getOrderId()));
            request.put("orderUID", order.getOrdUID());
            request.put("phoneNo", order.getPhoneNumber());
            request.put("customerName", order.getCustomerName());
            request.put("emailId", order.getEmailId());
            ResponseVO responseVO = processServerRequestInSyncMode(request, "a1034", "s2184");
            if (!isSuccess(responseVO)) {
                return "N";
            }
            order.setCustomerId(AppUtil.parseInt(responseVO.getTable().getRow(0).get("customerId")));
            order.setValidationStatus("Y");
            ContentValues values = new ContentValues();
            values.put(OrderDBHandler.SYNC_FLAG_MARK_VALID, "N");
            values.put("CUSTOMER_ID", order.getCustomerId());
            values.put("VALIDATION_STATUS", "Y");
            DatabaseManager.getInstance(context).getOrderDBHandler().updateOrder(order.getOrdUID(), values);
            return "Y";
        } catch (ApplicationException e) {
            Timber.e(e, "markValidPhoneNo4Order");
            return "N";
        }
    }
}
