package com.elvania.imenu4u.pos.commonapp.localservice;

import android.content.ContentValues;
import android.content.Context;

import com.elvania.common.util.AppUtil;
import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.common.vo.RowVO;
import com.elvania.imenu4u.pos.commonapp.db.OrderDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.OrderDetailDBHandler;
import com.elvania.imenu4u.pos.commonapp.util.OrderUtil;
import com.elvania.imenu4u.pos.commonapp.vo.OrderCommentData;
import com.elvania.imenu4u.pos.commonapp.vo.OrderData;
import com.elvania.imenu4u.pos.commonapp.vo.OrderDetailData;
import com.elvania.imenu4u.pos.commonapp.vo.OrderDetailOptionData;
import com.elvania.imenu4u.pos.commonapp.vo.OrderSyncDeviceData;
import com.elvania.imenu4u.pos.commonapp.vo.OrderSyncReportData;

import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;

/** Orders stored on this server, with their lines, options, payments and notes. */
public class LocalOrderService extends CommonLocalService {

    public LocalOrderService(Context context) {
        super(context);
    }

    private DatabaseManager db() {
        return DatabaseManager.getInstance(context);
    }

    private OrderDBHandler orders() {
        return db().getOrderDBHandler();
    }

    /** Never null. */
    public ArrayList<OrderData> getAllOrders() {
        return orders().getAllOrders();
    }

    /** Null when the order is not stored. */
    public OrderData getOrderDataByOdUID(String ordUID) {
        return orders().getOrderData(ordUID);
    }

    /** Null when no stored order has this server id. */
    public OrderData getOrderData4ServerOrderId(int serverOrderId, boolean isExternal) {
        return orders().getOrderData4ServerOrderId(serverOrderId, isExternal);
    }

    /** 0 until the order is pushed (or when it is not stored). */
    public int getServerOrderId(String ordUID) {
        OrderData order = orders().getOrderData(ordUID);
        return order != null ? order.getOrderId() : 0;
    }

    public int getOrderItemCount(String ordUID) {
        return db().getOrderDetailDBHandler().getOrderDetailCount(ordUID);
    }

    public ArrayList<OrderCommentData> getOrderNoteList4Order(String ordUID) {
        return db().getOrderCommentDBHandler().getOrderCommentList(ordUID);
    }

    /** An order from a POS: inserted, or written over the stored one with the same ordUID when replaceExisting. */
    public void createOrder(OrderData order, Context context, boolean markForSync, boolean replaceExisting) {
        if (replaceExisting && orders().getOrderData(order.getOrdUID()) != null) {
            orders().updateOrderRecord(order);
            if (markForSync)
                orders().setSyncFlagON(order.getOrdUID());
        } else {
            order.setLocalDbId(orders().createOrderRecord(order, markForSync));
        }
    }

    /** A note from a POS, marked for the cloud: updates the stored note with its server id, else inserts it. */
    public void saveOrderComment(OrderCommentData comment) {
        comment.setSyncFlag("Y");
        if (db().getOrderCommentDBHandler().updateRecordByServerId(comment) == 0)
            db().getOrderCommentDBHandler().createRecord(comment);
    }

    /** Paid (payment status "D") but not yet closed. */
    public boolean isPaymentDone4Order(OrderData order) {
        return "D".equalsIgnoreCase(order.getPaymentStatus()) && !"OD".equalsIgnoreCase(order.getOrderStatus());
    }

    /** Closes the order locally (status OD) and marks the close for the cloud. */
    public void closeOrder(String ordUID, int displayOrderId, int orderObjId, long closeTime, String deliveryType) {
        ContentValues values = new ContentValues();
        values.put("ORDER_STATUS", "OD");
        values.put("ORDER_CLOSED_TIME", closeTime);
        values.put("SYNC_FLAG_CLOSED_ORDER", "Y");
        values.put("UPDATED_TIME", System.currentTimeMillis());
        orders().updateOrder(ordUID, values);
        new LocalDeviceAuditService(context).createDeviceAuditEntry("Order " + displayOrderId + " closed on the sync server", "O", "P");
    }

    /** Deletes the order and everything stored for it. */
    public void clearOrder(String ordUID) {
        orders().deleteOrder(ordUID);
        db().getOrderDetailDBHandler().deleteOrderDetails4Order(ordUID);
        db().getWaiterOrderDetailOptionDBHandler().deleteOptions4Order(ordUID);
        db().getPartialPaymentDBHandler().deletePayments4Order(ordUID);
        db().getOrderCommentDBHandler().deleteComments4Order(ordUID);
    }

    public void deleteAllOrders() {
        orders().deleteAllOrders();
        db().getOrderDetailDBHandler().deleteAllRecords();
        db().getWaiterOrderDetailOptionDBHandler().deleteAllRecords();
        db().getPartialPaymentDBHandler().deleteAllRecords();
    }

    public void createLog4OrdNotSynced(OrderData order, String tag) {
        new LocalDeviceAuditService(context).createDeviceAuditEntry("Order " + order.getDisplayOrderIdToShow()
                + " is not synced to cloud yet (" + tag + "). OrdUID: " + order.getOrdUID(), "Z", order.getOrderId(), "P");
    }

    /** Confirms the order with the requested SMS/e-mail confirmations and marks it for the cloud; false when not stored. */
    public boolean confirmOrder(String ordUID, String sendSms, String sendEmail) {
        ContentValues values = new ContentValues();
        values.put("ORDER_STATUS", "OCF");
        values.put("SEND_ORDER_CONFIRM_SMS_FLAG", sendSms);
        values.put("SEND_ORDER_CONFIRM_EMAIL_FLAG", sendEmail);
        values.put("SYNC_FLAG_ORDER", "Y");
        values.put("UPDATED_TIME", System.currentTimeMillis());
        orders().updateOrder(ordUID, values);
        return orders().getOrderData(ordUID) != null;
    }

    /** The gratuity rule lives in the POS apps, not on this server: nothing is due, so any gratuity counts as set by hand. */
    public float getGratuityToApply(OrderData order, float total) {
        return 0;
    }

    /**
     * Total = lines ((price + options) x quantity, cancelled "OC" lines left out) - discounts + tax
     * + charges. The tax is kept: its rates live in the POS apps.
     */
    public void recalculateOrderTotals(String ordUID, boolean markForSync) {
        OrderData order = orders().getOrderData(ordUID);
        if (order == null)
            return;
        float itemsTotal = 0;
        for (OrderDetailData detail : db().getOrderDetailDBHandler().getOrderDetailList(ordUID)) {
            if ("OC".equalsIgnoreCase(detail.getOrderDetailStatus()))
                continue;
            float price = detail.getPrice();
            ArrayList<OrderDetailOptionData> options = db().getWaiterOrderDetailOptionDBHandler().getOrderDetailOptionList(detail.getOrdDetailUID(), false, "N");
            if (options != null)
                for (OrderDetailOptionData option : options)
                    price += option.getPrice();
            itemsTotal += price * detail.getMenuQuantity();
        }
        ContentValues values = new ContentValues();
        values.put("TOTAL_AMOUNT", itemsTotal - order.getDiscountAmt() - order.getAdhocDiscount() - order.getLoyaltiAmtApplied()
                + order.getTaxAmount() + order.getDeliveryCharges() + order.getCardConvCharges() + order.getGratuityAmt());
        if (markForSync) {
            values.put("SYNC_FLAG_ORDER", "Y");
            values.put("UPDATED_TIME", System.currentTimeMillis());
        }
        orders().updateOrder(ordUID, values);
    }

    /**
     * Stores the cloud's answer to a push: server order id, display id, status (when not blank) and
     * updatedAtCloud, also into the order object; each line "ordDetailUID~serverId~Y/N" gets its
     * server id and leaves the sync unless it changed meanwhile ("Y").
     */
    public void updateOrderAfterSync(RowVO row, OrderData order, String orderStatus, JSONArray listOddIdsToUpdate, long updatedAtCloud) {
        ContentValues values = new ContentValues();
        int serverOrderId = AppUtil.parseInt(row.get("orderId"));
        if (serverOrderId > 0) {
            values.put("ORDER_ID", serverOrderId);
            order.setOrderId(serverOrderId);
        }
        int displayOrderId = AppUtil.parseInt(row.get("displayOrderId"));
        if (displayOrderId > 0) {
            values.put("DISPLAY_ORDER_ID", displayOrderId);
            order.setDisplayOrderId(displayOrderId);
        }
        if (AppUtil.isNotBlank(orderStatus))
            values.put("ORDER_STATUS", orderStatus);
        values.put("UPDATED_AT_CLOUD", updatedAtCloud);
        order.setUpdatedAtCloud(updatedAtCloud);
        orders().updateOrder(order.getOrdUID(), values);

        OrderDetailDBHandler details = db().getOrderDetailDBHandler();
        for (int i = 0; i < listOddIdsToUpdate.length(); i++) {
            String[] parts = listOddIdsToUpdate.optString(i).split("~");
            ContentValues detailValues = new ContentValues();
            detailValues.put("ORDER_DETAIL_ID", AppUtil.getIntValAtIndex(parts, 1));
            if (!"Y".equalsIgnoreCase(AppUtil.getValAtIndex(parts, 2)))
                detailValues.put(OrderDetailDBHandler.SYNC_FLAG, "N");
            details.updateOrderDetail(parts[0], detailValues);
        }
    }

    /** The close reached the cloud: the close flag is cleared and the payments sent with it are synced. */
    public void updateOrderAfterCloseOrderSync(OrderData order, String ordUID, String pptUIDs) {
        orders().markOrderClosedSyncStatusAsDone(ordUID);
        db().getPartialPaymentDBHandler().markSyncFlagPost2CloudAsDone(pptUIDs);
    }

    /** Stores the contact data the cloud validated (row: customerId, validationStatus, phoneNo, customerName, emailId). */
    public void sendValidationLink_SyncDone(OrderData order, RowVO row) {
        order.setCustomerId(AppUtil.parseInt(row.get("customerId")));
        order.setValidationStatus(row.get("validationStatus"));
        ContentValues values = new ContentValues();
        values.put("CUSTOMER_ID", order.getCustomerId());
        values.put("VALIDATION_STATUS", order.getValidationStatus());
        values.put("PHONE_NUMBER", row.get("phoneNo"));
        values.put("CUSTOMER_NAME", row.get("customerName"));
        values.put("EMAIL_ID", row.get("emailId"));
        orders().updateOrder(order.getOrdUID(), values);
    }

    /** Null name, e-mail or OTP leave the stored value unchanged. */
    public void updateValidationStatus(String ordUID, String status, String otp, long otpTime, String customerName, String email, String flag) {
        ContentValues values = new ContentValues();
        values.put("VALIDATION_STATUS", status);
        if (otp != null) {
            values.put(OrderDBHandler.OTP, otp);
            values.put(OrderDBHandler.OTP_CREATED_TIME, otpTime);
        }
        if (customerName != null)
            values.put("CUSTOMER_NAME", customerName);
        if (email != null)
            values.put("EMAIL_ID", email);
        orders().updateOrder(ordUID, values);
    }

    public void updateSendSmsApiResponse(OrderData order, String ordUID, String otp, long otpCreatedTime, String flag) {
        orders().updateSendSmsApiResponse(ordUID, otp, otpCreatedTime, flag);
    }

    public void updateSendReceiptEmail(String ordUID, String flag, String email) {
        ContentValues values = new ContentValues();
        values.put("SEND_EMAIL", flag);
        values.put("EMAIL_ID", email);
        orders().updateOrder(ordUID, values);
    }

    /** One entry per stored order with its own hash key and a node per device to compare with. */
    public ArrayList<OrderSyncReportData> getOrderSyncReportList(ArrayList<OrderSyncDeviceData> devices) {
        ArrayList<OrderSyncReportData> list = new ArrayList<>();
        LocalOrderDetailOptionService options = new LocalOrderDetailOptionService(context);
        for (OrderData order : getAllOrders()) {
            OrderSyncReportData report = new OrderSyncReportData();
            report.setOrdUID(order.getOrdUID());
            report.setDisplayOrdId(order.getDisplayOrderId());
            report.setLocalHashkey(OrderUtil.generateHashkey(order, getOrderItemCount(order.getOrdUID()), options.getOrderDetailOptionCount(order.getOrdUID())));
            for (OrderSyncDeviceData device : devices) {
                OrderSyncDeviceData node = new OrderSyncDeviceData();
                node.setDeviceId(device.getDeviceId());
                node.setDeviceName(device.getDeviceName());
                report.getMapDeviceNodes().put(device.getDeviceId(), node);
            }
            list.add(report);
        }
        return list;
    }

    public File exportOrderDataToCSVFile() {
        return orders().exportToCSVFile(context.getCacheDir());
    }
}
