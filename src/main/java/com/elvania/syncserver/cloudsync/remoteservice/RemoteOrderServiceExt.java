/*
 * Pushes local orders to the cloud server and pulls the day's orders back into the local database.
 * Upload methods build a string map with createRequestObject, send it through
 * processServerRequestInSyncMode and check the first result row for a "Y" flag. Only after that
 * "Y" do they clear local sync flags, and most then send a JSON message through
 * SyncServerMessageProcessor so other devices apply the same change. syncOrderWithServer runs
 * under one static lock and compares stored update times with the snapshot it sent, so edits made
 * during the request keep the order pending. The download methods read each order from a
 * tilde-separated string by fixed field positions, then merge it into an existing local record or
 * create a new one.
 */
package com.elvania.syncserver.cloudsync.remoteservice;

import android.content.Context;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.elvania.common.util.AppUtil;
import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.common.exception.ApplicationException;
import com.elvania.imenu4u.pos.commonapp.common.exception.ValidationException;
import com.elvania.imenu4u.pos.commonapp.common.util.DateUtil;
import com.elvania.imenu4u.pos.commonapp.common.vo.ResponseVO;
import com.elvania.imenu4u.pos.commonapp.common.vo.RowVO;
import com.elvania.imenu4u.pos.commonapp.common.vo.TableVO;
import com.elvania.imenu4u.pos.commonapp.db.OrderCommentDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.OrderDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.OrderDetailDBHandler;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalAppService;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalDelAddressService;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalDeviceAuditService;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalOrderDetailService;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalOrderService;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalPartialPaymentService;
import com.elvania.imenu4u.pos.commonapp.remoteservice.RemoteDelAddressService;
import com.elvania.imenu4u.pos.commonapp.remoteservice.RemoteOrderDetailService;
import com.elvania.imenu4u.pos.commonapp.remoteservice.RemoteOrderService;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.imenu4u.pos.commonapp.util.AppLoggingUtility;
import com.elvania.imenu4u.pos.commonapp.util.FeatureUtil;
import com.elvania.imenu4u.pos.commonapp.util.POSOrderConfigUtil;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.imenu4u.pos.commonapp.util.UIDGenerator;
import com.elvania.imenu4u.pos.commonapp.vo.AppStateData;
import com.elvania.imenu4u.pos.commonapp.vo.DelAddressData;
import com.elvania.imenu4u.pos.commonapp.vo.MenuItemData;
import com.elvania.imenu4u.pos.commonapp.vo.OrderCommentData;
import com.elvania.imenu4u.pos.commonapp.vo.OrderData;
import com.elvania.imenu4u.pos.commonapp.vo.OrderDetailData;
import com.elvania.imenu4u.pos.commonapp.vo.OrderDetailOptionData;
import com.elvania.imenu4u.pos.commonapp.vo.OrderListSyncResponse;
import com.elvania.syncserver.common.util.LastOrderSyncTimeCache;
import com.elvania.syncserver.localsync.and.SyncServerMessageProcessor;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The constructor only binds the Context used for every database, cache and service lookup. The
 * lock below is static, so separate instances in one process still upload orders one at a time.
 */
public class RemoteOrderServiceExt extends RemoteOrderService {

   /**
    * Shared by all instances and taken only in syncOrderWithServer. closeOrder, the status, print
    * and notification pushes and the download methods do not take it, so they can run alongside an
    * upload.
    */
   private static final Object ORDER_SYNC_LOCK = new Object();
   /**
    * Prefix added to several error-log messages so entries from this class can be found in the
    * shared log.
    */
   private static final String CLASS_ID = "cloudsync.RemoteOrderService:";

    public RemoteOrderServiceExt(Context context) {
        super(context);
    }

    /**
     * Pushes an order's status and cancel comment to the server. When the order has no orderObjId
     * (zero or less), its status is OD and its payment status is not D, the pending partial
     * payments are attached as well. On a "Y" reply the order's online-order sync flag is cleared,
     * and so are the flags of the payments that were sent. Any other reply leaves both flags set,
     * so a later pass can retry.
     */
    public void syncOnlineOrdersForOrderStatus(OrderData orderData) throws ApplicationException {
        Map<String, String> request = createRequestObject(RestoAppCache.getAppConfig(context));
        request.put("orderId", String.valueOf(orderData.getOrderId()));
        request.put("orderStatus", orderData.getOrderStatus());
        request.put("orderCancelComment", orderData.getOrderCancelComments());
        // Stays null unless the partial-payment branch below runs. In that case index 0 of the
        // array is the settlement payload and index 1 holds the UIDs that go with it.
        String[] partialPmtsToPost = null;
        // Both conditions must hold: no orderObjId (zero or less) and status OD. An order with
        // orderObjId 7, or one with status OP, is sent without a paymentSettlement entry.
        if (orderData.getOrderObjId() <= 0 && "OD".equalsIgnoreCase(orderData.getOrderStatus())) {
            // Payment status D skips the payment lookup, so no settlement is posted for it.
            if (!"D".equalsIgnoreCase(orderData.getPaymentStatus())) {
                LocalPartialPaymentService localPmtService = new LocalPartialPaymentService(context);
                partialPmtsToPost = localPmtService.getAllPartialPmtList4Order2PostCloud(orderData.getOrdUID(), orderData.getOrderId(), false);
                String paymentSettlement = AppUtil.getValAtIndex(partialPmtsToPost, 0);
                request.put("paymentSettlement", paymentSettlement);
            }
        }
        request.put("masterFacId", String.valueOf(RestoAppCache.getAppConfig(context).getMasterFacilityId()));

        // Throws ApplicationException if the request fails. Nothing has been marked locally by
        // then, so the flags simply stay set.
        ResponseVO responseVO = processServerRequestInSyncMode(request, "a1040", "s2005");
        TableVO table = responseVO.getTable();
        String status = "";
        // An empty result table leaves status as "", which counts as not synced, the same as an
        // explicit non-"Y" reply.
        if (!table.isEmpty()) {
            RowVO row = table.getRow(0);
            status = row.get("status");
        }
        if ("Y".equalsIgnoreCase(status)) {
            DatabaseManager.getInstance(context).getOrderDBHandler().updateSyncStatus4OnlineOrderAsSynced(orderData.getOrdUID());
            // The UIDs come from the same call that built the settlement at 81. Only the payments
            // that were actually posted get their post-to-cloud flag cleared.
            String pppUIDs = AppUtil.getValAtIndex(partialPmtsToPost, 1);
            DatabaseManager.getInstance(context).getPartialPaymentDBHandler().markSyncFlagPost2CloudAsDone(pppUIDs);
        }
    }

    /**
     * Asks the server to send a phone-validation link or SMS for the order and records the outcome
     * locally. It returns "" when the phone number is blank, "Y" or "N" from apiSuccess when the
     * request completes, and "Y" when an exception is caught and throwError is false. When
     * throwError is true, the local validation status is written first and then an
     * ApplicationException carrying the original message is thrown.
     */
    public String sendValidationLink(OrderData orderData, String phoneNo, String email, boolean isBackgroundSync, boolean isResendSMS, boolean throwError) throws ApplicationException {
        // Set to "Y" only after the server confirms and the local update and audit entry have been
        // written.
        String apiSuccess = "N";
        // stays "Y" when the request fails without throwing
        String returnStatus = "Y";
        Map<String, String> request;
        RowVO rowVO = null;

        // A blank or "null" phone number skips the server call. It writes an audit entry and
        // stores validation status "N" with the order's own name and email, then returns "".
        if (AppUtil.isBlankCheckNullStr(phoneNo)) {
            new LocalDeviceAuditService(context).createDeviceAuditEntry("Order " + orderData.getDisplayOrderId() + ": " +
                    "MobNo getting blank. Validation skipped,.isBgSync=" + isBackgroundSync + ", isResendSMS=" + isResendSMS, "Z",
                    orderData.getOrderId(), "P");
            LocalOrderService localOrderService = new LocalOrderService(context);
            localOrderService.updateValidationStatus(orderData.getOrdUID(), "N", null, 0, orderData.getCustomerName(), orderData.getEmailId(), "N");
            return "";
        }
        try {
            // Each entry is sent as a string; numbers go through String.valueOf, so an order time
            // of 0 is sent as "0".
            request = createRequestObject(RestoAppCache.getAppConfig(context));
            request.put("phoneNo", phoneNo);
            request.put("emailId", email);
            request.put("orderDate", String.valueOf(orderData.getOrderTime()));
            request.put("globalOrdUniqueId", String.valueOf(orderData.getGlobalOrdUniqueId()));
            request.put("objectType", RestoAppCache.getAppConfig(context).getUserType());
            request.put("objectId", String.valueOf(RestoAppCache.getAppConfig(context).getCurrentLoginPersonId()));
            request.put("restaurantId", String.valueOf(RestoAppCache.getAppState(context).getSelectedRestoId()));
            request.put("customerName", orderData.getCustomerName());
            request.put("displayOrderId", String.valueOf(orderData.getDisplayOrderId()));
            // The SMS flag is "Y" only when the order type is not C and the order config enables
            // validation messages for this delivery type. A type C order always sends "N".
            request.put("sendValidationSMS", !"C".equalsIgnoreCase(orderData.getOrderType()) &&
                    POSOrderConfigUtil.isSendValidationMsg(context, orderData.getDeliveryType()) ?
                    "Y" : "N");
            // The reply row is kept whole because sendValidationLink_SyncDone and the broadcast
            // below both use it.
            ResponseVO responseVO = processServerRequestInSyncMode(request, "a1034", "s2182");
            if (responseVO != null && responseVO.getTable() != null && responseVO.getTable().size() > 0) {
                rowVO = responseVO.getTable().get(0);
            }
            // A missing table, an empty table or a non-"Y" status leaves apiSuccess at "N". No
            // local update happens and the method returns "N".
            if (rowVO != null && "Y".equalsIgnoreCase(rowVO.get("status"))) {
                LocalOrderService localOrderService = new LocalOrderService(context);
                localOrderService.sendValidationLink_SyncDone(orderData, rowVO);
                new LocalDeviceAuditService(context).createDeviceAuditEntry("Order " + orderData.getDisplayOrderId()
                        + " Updated for Phone Number Validation. isBackgroundSync=" + isBackgroundSync + ", isResendSMS=" + isResendSMS, "Z",
                        orderData.getOrderId(), "P");
                // A JSON failure while building the broadcast is only logged. The server and local
                // updates above have already happened, so the call still counts as a success.
                try {
                    JSONObject jsonObject = createJsonRequestObject(RestoAppCache.getAppConfig(context));
                    jsonObject.put("ordUID", orderData.getOrdUID());
                    jsonObject.put("svrResp", new JSONObject(rowVO));
                    SyncServerMessageProcessor.getInstance(context).syncMessageToAllDevices(jsonObject, "a6001", "s6006");
                } catch (JSONException e) {
                    AppLoggingUtility.logError(context, e, " sendPhNoValidationLink: " + e.getLocalizedMessage());
                }
                apiSuccess = "Y";
            }
            returnStatus = apiSuccess;
        } catch (Throwable throwable) {
            AppLoggingUtility.logError(context, throwable, CLASS_ID + " MobNoValidation - Order " + orderData.getDisplayOrderId() + ": ", orderData.getOrderId());
            // S becomes F. Otherwise, background and resend calls store the current apiSuccess
            // value and interactive calls store F. For example, a first interactive send that
            // fails on the network leaves the order at F.
            if ("S".equalsIgnoreCase(orderData.getValidationStatus())) {
                orderData.setValidationStatus("F");
            } else if (isBackgroundSync || isResendSMS) {
                orderData.setValidationStatus(apiSuccess);
            } else {
                orderData.setValidationStatus("F");
            }
            LocalOrderService localOrderService = new LocalOrderService(context);
            // Only the status is persisted here. Name and email are passed as null, unlike the
            // blank-phone branch, which passes the order's values.
            localOrderService.updateValidationStatus(orderData.getOrdUID(), orderData.getValidationStatus(), null, 0, null, null, "N");
            // The exception is raised after the status is saved, so the order's validation state
            // is consistent even when the caller sees the error.
            if (throwError) {
                throw new ApplicationException("APP_EXCEP_VAL01  " + throwable.getMessage());
            }
            // The loyalty balance is reset only on the non-throwing path, both on the object and
            // in the database row.
            orderData.setTotalLoyaltyPointBal4Customer(0);
            DatabaseManager.getInstance(context).getOrderDBHandler().updateTotalLoyaltyPointBal4Customer(orderData.getOrdUID(), 0, 0);
        }
        return returnStatus;
    }

    /**
     * Loads the order by its local UID and syncs it with throwError set, so the caller gets an
     * ApplicationException instead of a silent false.
     */
    public boolean syncOrderWithServerOnDemand(String ordUID) throws ApplicationException {
        return syncOrderWithServer(new LocalOrderService(context).getOrderDataByOdUID(ordUID), true);
    }

    /**
     * Uploads one order with all its pending detail rows and applies the server's reply locally.
     * Estimate orders return true with no call at all. External orders only have their sync flag
     * cleared. Returns true only when the server replied "Y" and every special-menu line was sent
     * or cancelled. Any failure records sync-failed status S, and is rethrown when throwError is
     * set.
     */
    public boolean syncOrderWithServer(OrderData orderData, boolean throwError) throws ApplicationException {
        if ("Y".equalsIgnoreCase(orderData.getEstimateOrderFlag()))
            return true;
        if (orderData.isExternalOrder()) {
            DatabaseManager.getInstance(context).getOrderDBHandler().markSyncFlagOFF(orderData.getOrdUID());
            Timber.e("Sync order skipped. Its external order " + orderData.getExtDisplayOrderId() + ", OrderId: " + orderData.getOrderId());
            return true;
        }
        // Serialises all uploads so two threads cannot post the same order's details twice or read
        // back each other's server IDs.
        synchronized (ORDER_SYNC_LOCK) {
            boolean isSyncDone = false;
            try {
                String ordUID = orderData.getOrdUID();
                LocalOrderService localOrderService = new LocalOrderService(context);
                // The detail list is read before the request and reused after the reply, so its
                // order must match the server's returned ID list one for one.
                ArrayList<OrderDetailData> listOrderDetail = DatabaseManager.getInstance(context).getOrderDetailDBHandler().getOrderDetailList4SyncProcess(ordUID);
                // A fresh database copy of the order; the guest phone, email and name are taken
                // from it rather than from the passed object.
                OrderData savedOrderData = localOrderService.getOrderDataByOdUID(ordUID);

                // NP, OCL and CDS are sent unchanged. An order without a server id (orderId 0), or
                // one in OIP or OP, is sent as OP. OCF is checked only after that, so an OCF order
                // with orderId 0 is sent as OP. Any other status is sent as "".
                String orderStatus;
                if ("NP".equalsIgnoreCase(orderData.getOrderStatus()))
                    orderStatus = "NP";
                else if ("OCL".equalsIgnoreCase(orderData.getOrderStatus()))
                    orderStatus = "OCL";
                else if ("CDS".equalsIgnoreCase(orderData.getOrderStatus()))
                    orderStatus = "CDS";
                else if (orderData.getOrderId() == 0 || "OIP".equalsIgnoreCase(orderData.getOrderStatus())
                        || "OP".equalsIgnoreCase(orderData.getOrderStatus()))
                    orderStatus = "OP";
                else if ("OCF".equalsIgnoreCase(orderData.getOrderStatus()))
                    orderStatus = "OCF";
                else
                    orderStatus = "";

                Map<String, String> request = createRequestObject(RestoAppCache.getAppConfig(context));
                request.put("orderId", String.valueOf(orderData.getOrderId()));
                request.put("restaurantId", String.valueOf(RestoAppCache.getAppState(context).getSelectedRestoId()));
                request.put("orderStatus", orderStatus);
                request.put("orderDate", String.valueOf(orderData.getOrderTime()));
                request.put("expDelivery", String.valueOf(orderData.getExpDeliveryTime()));
                request.put("totalAmt", String.valueOf(orderData.getTotalAmount()));
                request.put("tipAmt", String.valueOf(orderData.getTipAmount()));
                request.put("taxAmt", String.valueOf(orderData.getTaxAmount()));
                request.put("discountAmt", String.valueOf(orderData.getDiscountAmt()));
                request.put("appliedCouponId", String.valueOf(orderData.getAppliedCouponId()));
                request.put("orderType", orderData.getOrderType());
                request.put("frCode", orderData.getFrCode());
                request.put("frComments", orderData.getFrComment());
                request.put("comments", orderData.getComments());
                request.put("deliveryType", orderData.getDeliveryType());
                request.put("loyaltyPointConsumed", String.valueOf(orderData.getLoyaltyPointConsumed()));
                request.put("deliveryCharges", String.valueOf(orderData.getDeliveryCharges()));
                request.put("loyaltiDiscount", String.valueOf(orderData.getLoyaltiAmtApplied()));
                request.put("favouriteOrder", orderData.getFavouriteOrder());
                request.put("favouriteOrderTag", orderData.getFavouriteOrderTag());
                request.put("token", orderData.getToken());
                request.put("cardNumber", orderData.getCardNumber());
                request.put("cvc", orderData.getCvc());
                request.put("expMonth", String.valueOf(orderData.getExpMonth()));
                request.put("expYear", String.valueOf(orderData.getExpYear()));
                request.put("cardType", orderData.getCardType());
                request.put("receiptEmail", orderData.getReceiptEmail());
                request.put("currTime", String.valueOf(new Date().getTime()));
                request.put("cardConvFees", String.valueOf(orderData.getCardConvCharges()));
                request.put("asapFlag", orderData.getAsapFlag());
                request.put("restaurantTableId", String.valueOf(orderData.getRestaurantTableId()));
                request.put("waiterId", String.valueOf(orderData.getOrderObjId()));
                request.put("ordObjType", orderData.getOrderObjType());
                request.put("validationStatus", orderData.getValidationStatus());
                request.put("dineInNumberofGuest", String.valueOf(orderData.getDineInNumberofGuest()));
                request.put("adhocDiscAmt", String.valueOf(orderData.getAdhocDiscount()));
                request.put("adhocDiscNote", orderData.getAdhocDiscountNote());
                request.put("displayOrderId", String.valueOf(orderData.getDisplayOrderId()));
                request.put("globalOrdUniqueId", String.valueOf(orderData.getGlobalOrdUniqueId()));
                request.put("customerId", String.valueOf(orderData.getCustomerId()));
                // The guest contact fields come from savedOrderData, so contact changes stored in
                // the database are sent even if the caller's object is older.
                request.put("guestUserPhone", savedOrderData.getPhoneNumber());
                request.put("guestUserEmailId", savedOrderData.getEmailId());
                request.put("guestUserLName", savedOrderData.getCustomerName());

                // A home-delivery (type H) order whose address has no server id yet, but has a
                // local address UID, has that id looked up locally before sending.
                int deliveryAddressId = orderData.getDeliveryAddressServerId();
                if ("H".equalsIgnoreCase(orderData.getDeliveryType()) && deliveryAddressId <= 0
                        && AndroidAppUtil.isNotBlank(orderData.getDelAddrUID())) {
                    deliveryAddressId = new LocalDelAddressService(context).getAddressDataByDelAddrUID(orderData.getDelAddrUID()).getDelAddressId();
                }
                request.put("deliveryAddressId", String.valueOf(deliveryAddressId));
                request.put("deliveryChargeNotes", orderData.getDeliveryChargeNotes());
                request.put("sendOrderConfirmSMSFlag", orderData.getSendOrderConfirmSMSFlag());
                request.put("sendOrderConfirmEmailFlag", orderData.getSendOrderConfirmEmailFlag());
                request.put("orderSource", orderData.getOrderSource());

                // When the parent's server id is unknown, the parent is loaded by its local UID. A
                // missing parent record sends 0.
                int parentOrderId = orderData.getParentServerOrderId();
                if (parentOrderId <= 0 && AppUtil.isNotBlank(orderData.getParentOrdUID())) {
                    OrderData parentOrderData = localOrderService.getOrderDataByOdUID(orderData.getParentOrdUID());
                    parentOrderId = parentOrderData != null ? parentOrderData.getOrderId() : 0;
                }
                request.put("parentOrderId", String.valueOf(parentOrderId));
                request.put("orderSplitCount", String.valueOf(orderData.getOrderSplitCount()));

                // The separator is empty for the first detail and "~" from then on, so entry i of
                // every list describes detail i. Two details with menu ids 5 and 9 give menuIds
                // "5~9"; no details give "" for every list.
                String seperator = "";
                String menuIds = "", orderDetailIds = "", menuQtys = "", prices = "", priceLabels = "";
                String orderDetailOptions = "", orderNotes = "", orderTags = "", objIdType = "", ordDetailStatus = "";
                String orderParts = "", orderDetailUniqueIds = "", gcNumbers = "", odSplitCounts = "", toGoOrderFlags = "";
                String barcodes = "", menuNames = "", categoryNames = "", menuUsageTypes = "", actualValues = "";
                String ordDetailUIDs = "", odCreatedBy = "", odUpdatedBy = "", odCancelNotes = "";
                // Each field is appended to its own string on each pass. The server has to split
                // every list the same way to line entries up.
                for (OrderDetailData orderDetailData : listOrderDetail) {
                    orderDetailIds = orderDetailIds + seperator + orderDetailData.getOrderDetailId();
                    menuIds = menuIds + seperator + orderDetailData.getMenuId();
                    menuQtys = menuQtys + seperator + orderDetailData.getMenuQuantity();
                    prices = prices + seperator + orderDetailData.getPrice();
                    // Blank price labels, notes and tags are sent as the text "null", so an empty
                    // value does not shift the positions of later entries.
                    priceLabels = priceLabels + seperator + (AndroidAppUtil.isBlank(orderDetailData.getPriceLabel()) ? "null" : orderDetailData.getPriceLabel());
                    // Index 0 is the encoded option string and index 1 the summed option price.
                    // The price is used below for the discount note.
                    String[] menuOptions = getMenuOptionString(orderDetailData.getOrdDetailUID());
                    orderDetailOptions = orderDetailOptions + seperator + AppUtil.getValAtIndex(menuOptions, 0);
                    // A line with a discount gets a note added to its order notes. Type A shows
                    // the amount in the configured currency followed by " OFF"; any other type
                    // shows the formatted number followed by "% OFF".
                    if (orderDetailData.getDiscountValue() > 0) {
                        String discountNote;
                        if ("A".equalsIgnoreCase(orderDetailData.getDiscountType()))
                            discountNote = AppUtil.formatWithCurrency(orderDetailData.getDiscountValue(), RestoAppCache.getAppConfig(context).getCurrencyType()) + " OFF";
                        else
                            discountNote = AppUtil.formatNumber(orderDetailData.getDiscountValue()) + "% OFF";
                        // When the menu item is found, " on " and the line's full price (label
                        // price plus option total, times quantity) are added. For example, "10%
                        // OFF on" followed by that price.
                        MenuItemData menuItem = DatabaseManager.getInstance(context).getMenuItemDBHandler().getMenuItem(orderDetailData.getMenuId(), orderDetailData.getPriceLabel());
                        if (menuItem != null) {
                            discountNote = discountNote + " on " + AppUtil.formatWithCurrency(menuItem.getMenuPrice(orderDetailData.getPriceLabel(),
                                    AppUtil.getFloatValAtIndex(menuOptions, 1), orderDetailData.getMenuQuantity()),
                                    RestoAppCache.getAppConfig(context).getCurrencyType());
                        }
                        // An existing note is kept first, with the discount note on the next line.
                        // A line with no notes sends just the discount note instead of "null".
                        if (AppUtil.isNotBlank(orderDetailData.getOrderNotes()))
                            orderNotes = orderNotes + seperator + orderDetailData.getOrderNotes() + "\n" + discountNote;
                        else
                            orderNotes = orderNotes + seperator + discountNote;
                    } else {
                        orderNotes = orderNotes + seperator + (!AndroidAppUtil.isBlank(orderDetailData.getOrderNotes()) ? orderDetailData.getOrderNotes() : "null");
                    }
                    orderTags = orderTags + seperator + (!AndroidAppUtil.isBlank(orderDetailData.getOrderTags()) ? orderDetailData.getOrderTags() : "null");
                    // Object id and type share one entry, joined by "##", so one "~"-separated
                    // list carries both.
                    objIdType = objIdType + seperator + orderDetailData.getOrdDetailObjectId() + "##" + orderDetailData.getOrdDetailObjectType();
                    ordDetailStatus = ordDetailStatus + seperator + orderDetailData.getOrderDetailStatus();
                    orderParts = orderParts + seperator + orderDetailData.getOrderPart();
                    orderDetailUniqueIds = orderDetailUniqueIds + seperator + orderDetailData.getGlobalODUniqueId();
                    gcNumbers = gcNumbers + seperator + orderDetailData.getGiftCardNo();
                    odSplitCounts = odSplitCounts + seperator + orderDetailData.getOdSplitCount();
                    toGoOrderFlags = toGoOrderFlags + seperator + orderDetailData.getToGoOrderFlag();
                    barcodes = barcodes + seperator + orderDetailData.getBarcode();
                    menuNames = menuNames + seperator + orderDetailData.getItemName();
                    categoryNames = categoryNames + seperator + orderDetailData.getCategoryName();
                    menuUsageTypes = menuUsageTypes + seperator + orderDetailData.getMenuUsageType();
                    actualValues = actualValues + seperator + orderDetailData.getActualValue();
                    ordDetailUIDs = ordDetailUIDs + seperator + orderDetailData.getOrdDetailUID();
                    odCreatedBy = odCreatedBy + seperator + orderDetailData.getCreatedBy();
                    odUpdatedBy = odUpdatedBy + seperator + orderDetailData.getUpdatedBy();
                    odCancelNotes = odCancelNotes + seperator + orderDetailData.getCancelNotes();
                    // Set after the first detail so later entries are separated; the first entry
                    // has no leading "~".
                    seperator = "~";
                }
                request.put("orderDetailIds", orderDetailIds);
                request.put("menuIds", menuIds);
                request.put("menuQtys", menuQtys);
                request.put("prices", prices);
                request.put("priceLabels", priceLabels);
                request.put("orderDetailOptions", orderDetailOptions);
                request.put("orderNotes", orderNotes);
                request.put("orderTags", orderTags);
                request.put("objIdType", objIdType);
                request.put("ordDetailStatus", ordDetailStatus);
                request.put("orderParts", orderParts);
                request.put("orderDetailUniqueIds", orderDetailUniqueIds);
                request.put("gcNumbers", gcNumbers);
                request.put("odSplitCounts", odSplitCounts);
                request.put("toGoOrderFlags", toGoOrderFlags);
                request.put("barcodes", barcodes);
                request.put("catBuftOrdFlag", orderData.getCateringBuffetOrderFlag());
                request.put("pricepp", String.valueOf(orderData.getPricePerPerson()));
                request.put("celebType", orderData.getCeleberationType());
                request.put("orderClosedTime", String.valueOf(orderData.getOrderClosedTime()));
                request.put("cgstAmount", String.valueOf(orderData.getCgstAmount()));
                request.put("sgstAmount", String.valueOf(orderData.getSgstAmount()));
                request.put("serviceTaxAmount", String.valueOf(orderData.getServiceTaxAmount()));
                request.put("gratuityAmount", String.valueOf(orderData.getGratuityAmt()));
                request.put("categoryNames", categoryNames);
                request.put("menuNames", menuNames);
                request.put("menuUsageTypes", menuUsageTypes);
                request.put("actualValues", actualValues);
                request.put("orderUID", orderData.getOrdUID());
                request.put("parentOrderUID", orderData.getParentOrdUID());
                request.put("delAddressUID", orderData.getDelAddrUID());
                request.put("ordDetailUIDs", ordDetailUIDs);
                request.put("createdBy", String.valueOf(orderData.getCreatedBy()));
                request.put("updatedBy", String.valueOf(orderData.getUpdatedBy()));
                request.put("strOdCreatedBy", odCreatedBy);
                request.put("strOdUpdatedBy", odUpdatedBy);
                request.put("couponCode", orderData.getCouponCode());
                request.put("reservationTime", String.valueOf(orderData.getReservationTime()));
                request.put("strOdCancelNotes", odCancelNotes);

                // The whole detail set goes in one request. The reply's orderDetailIds and
                // updatedAtCloud drive the local update below.
                ResponseVO responseVO = processServerRequestInSyncMode(request, "a1034", "s003");
                RowVO rowVO = null;
                if (responseVO != null && responseVO.getTable() != null && responseVO.getTable().size() > 0) {
                    rowVO = responseVO.getTable().get(0);
                }
                // A missing row or a non-"Y" result leaves isSyncDone false. The finally block
                // then does nothing, so the sync flag stays set for another attempt.
                if (rowVO != null && "Y".equalsIgnoreCase(rowVO.get("result"))) {
                    // Server ids come back "~"-joined in the order the details were sent. If there
                    // are fewer ids than details, indexing throws and the outer catch records the
                    // failure.
                    String[] serverOrderDetailIds = rowVO.get("orderDetailIds").split("~");
                    JSONArray listOddIdsToUpdate = new JSONArray();
                    OrderDetailDBHandler orderDetailDBHandler = DatabaseManager.getInstance(context).getOrderDetailDBHandler();
                    int index = 0;
                    for (OrderDetailData orderDetailData : listOrderDetail) {
                        // ordDetailUID~serverId~Y when the local row changed after it was read for this sync
                        listOddIdsToUpdate.put(orderDetailData.getOrdDetailUID() + "~" + serverOrderDetailIds[index] + "~"
                                + (orderDetailDBHandler.getUpdatedTime(orderDetailData.getOrdDetailUID()) > orderDetailData.getUpdatedTime() ? "Y" : "N"));
                        // Index advances with the loop, so the detail at position i is paired with
                        // server id i.
                        index++;
                    }
                    // Parsed once and passed to updateOrderAfterSync together with the row and the
                    // detail pairs.
                    long updatedAtCloud = AndroidAppUtil.parseLong(rowVO.get("updatedAtCloud"));
                    // If the order row was updated after this sync read it, the status that was
                    // sent is not passed on. Example: snapshot time 1000, stored time 1200, so
                    // orderStatus becomes "".
                    if (DatabaseManager.getInstance(context).getOrderDBHandler().getLastOrderUpdateTime(orderData.getOrdUID()) > orderData.getUpdatedTime()) {
                        orderStatus = "";
                    }
                    // Runs before the broadcast so this device's database holds the server ids
                    // first.
                    localOrderService.updateOrderAfterSync(rowVO, orderData, orderStatus, listOddIdsToUpdate, updatedAtCloud);
                    try {
                        // Sends the same row, status and detail pairs to the other devices so they
                        // apply the same post-sync update.
                        JSONObject jsonObject = createJsonRequestObject(RestoAppCache.getAppConfig(context));
                        jsonObject.put("ordUID", orderData.getOrdUID());
                        jsonObject.put("svrResp", new JSONObject(rowVO));
                        jsonObject.put("ordStatus", orderStatus);
                        jsonObject.put("listOddIdsToUpdate", listOddIdsToUpdate);
                        jsonObject.put("updatedAtCloud", orderData.getUpdatedAtCloud());
                        SyncServerMessageProcessor.getInstance(context).syncMessageToAllDevices(jsonObject, "a6001", "s6007");
                    } catch (JSONException e) {
                        AppLoggingUtility.logError(context, e, " deleteDeliveryAddress: " + e.getLocalizedMessage());
                    }

                    // After the main order is accepted, each special-menu line is handled on its
                    // own. Lines with status OC are cancelled on the server; all others are posted
                    // through sendOrderLineItem. A failure here reaches the catch block before
                    // isSyncDone is set, so the order is marked failed.
                    ArrayList<OrderDetailData> specialMenuList = new LocalOrderDetailService(context).getOrderDetailSpecialMenuList(orderData.getOrdUID(), 0, false, true, 0, null);
                    ArrayList<String> addedSpecialMenus = new ArrayList<>();
                    ArrayList<String> cancelledSpecialMenus = new ArrayList<>();
                    RemoteOrderDetailServiceExt remoteOrderDetailService = new RemoteOrderDetailServiceExt(context);
                    for (OrderDetailData specialMenu : specialMenuList) {
                        // The price label is collected as the line's display name for the audit
                        // entry below.
                        if ("OC".equalsIgnoreCase(specialMenu.getOrderDetailStatus())) {
                            remoteOrderDetailService.cancelOrderDetail(orderData.getOrdUID(), specialMenu);
                            cancelledSpecialMenus.add(specialMenu.getPriceLabel());
                            continue;
                        }
                        sendOrderLineItem(specialMenu);
                        addedSpecialMenus.add(specialMenu.getPriceLabel());
                    }
                    // Set only after the special-menu lines succeed, so the finally block clears
                    // the flag only for a complete upload.
                    isSyncDone = true;
                    new LocalDeviceAuditService(context).createDeviceAuditEntry("Order " + orderData.getDisplayOrderId()
                            + " is synced with server. MenuIds: " + menuIds + ", Added Sp.Menu: " + TextUtils.join(",", addedSpecialMenus)
                            + ", Cancelled Sp.Menu: " + TextUtils.join(",", cancelledSpecialMenus), "Z", orderData.getOrderId(), "P");
                    // Status OD gets a second audit entry under a different category, because a
                    // closed order was synced again.
                    if ("OD".equalsIgnoreCase(orderData.getOrderStatus())) {
                        new LocalDeviceAuditService(context).createDeviceAuditEntry("Already Closed Order " + orderData.getDisplayOrderId()
                                + " is synced with server.", "Z", orderData.getOrderId(), "J");
                    }
                }
            } catch (Throwable thr) {
                // Recorded before the optional rethrow, so the failure state is saved either way.
                DatabaseManager.getInstance(context).getOrderDBHandler().updateOrderSyncFailedStatus(orderData.getOrdUID(), "S");
                // When throwError is set the message is rethrown; otherwise it is only logged and
                // the method returns false.
                if (throwError)
                    throw new ApplicationException(thr.getMessage());
                AppLoggingUtility.logError(context, " Order " + orderData.getDisplayOrderId() + " Syncing Failed. ErrMsg:" + thr.getMessage());
            } finally {
                // Clears the sync flag only if the order has not been edited since its snapshot.
                // Example: snapshot 1000 and stored 1000 clears it; stored 1300 because an item
                // was added during the call stores status N and leaves the flag on.
                if (isSyncDone) {
                    if (DatabaseManager.getInstance(context).getOrderDBHandler().getLastOrderUpdateTime(orderData.getOrdUID()) <= orderData.getUpdatedTime())
                        DatabaseManager.getInstance(context).getOrderDBHandler().markSyncFlagOFF(orderData.getOrdUID());
                    else
                        DatabaseManager.getInstance(context).getOrderDBHandler().updateOrderSyncFailedStatus(orderData.getOrdUID(), "N");
                }
            }
            // Returned inside the synchronized block, after the finally has updated the flags.
            return isSyncDone;
        }
    }

    /**
     * Asks the server to send the order-start SMS and stores the returned OTP. Returns "N" without
     * a call when the phone is blank or the total is zero or less, and "N" when the server does
     * not confirm. Returns "Y" on success. When an exception is caught it returns apiSuccess,
     * which is "" unless the failure came after apiSuccess was set.
     */
    public String sendOrderStartSMS(OrderData orderData) {
        if (AppUtil.isBlankCheckNullStr(orderData.getPhoneNumber())) {
            new LocalDeviceAuditService(context).createDeviceAuditEntry("Order " + orderData.getDisplayOrderId()
                    + ": SMS sending skipped because phone number not found.", "Z", orderData.getOrderId(), "P");
            return "N";
        }
        // A total of zero or less is treated as an empty order, so no SMS is requested.
        if (orderData.getTotalAmount() <= 0) {
            new LocalDeviceAuditService(context).createDeviceAuditEntry("Order " + orderData.getDisplayOrderId()
                    + ": SMS sending skipped because no items in order.", "Z", orderData.getOrderId(), "P");
            return "N";
        }
        // Starts as "", so a failure before the server confirms returns "" rather than "N".
        String apiSuccess = "";
        try {
            Map<String, String> request = createRequestObject(RestoAppCache.getAppConfig(context));
            request.put("phoneNo", orderData.getPhoneNumber());
            request.put("displayOrderId", String.valueOf(orderData.getDisplayOrderId()));
            request.put("personId", String.valueOf(orderData.getCustomerId()));
            request.put("orderId", String.valueOf(orderData.getOrderId()));
            ResponseVO responseVO = processServerRequestInSyncMode(request, "a1034", "s2378");
            RowVO rowVO = null;
            if (responseVO != null && responseVO.getTable() != null && responseVO.getTable().size() > 0) {
                rowVO = responseVO.getTable().get(0);
            }
            if (rowVO == null || !"Y".equalsIgnoreCase(rowVO.get("status")))
                return "N";
            // The OTP and its creation time are saved with the SMS flag "N", then sent to the
            // other devices in the broadcast below.
            String generatedOTP = rowVO.get("generatedOTP");
            long otpCreatedTime = AppUtil.parseLong(rowVO.get("OTPCreatedTime"));
            new LocalOrderService(context).updateSendSmsApiResponse(orderData, orderData.getOrdUID(), generatedOTP, otpCreatedTime, "N");
            try {
                JSONObject jsonObject = createJsonRequestObject(RestoAppCache.getAppConfig(context));
                jsonObject.put("ordUID", orderData.getOrdUID());
                jsonObject.put("svrResp", new JSONObject(rowVO));
                SyncServerMessageProcessor.getInstance(context).syncMessageToAllDevices(jsonObject, "a6001", "s2378");
            } catch (JSONException e) {
                AppLoggingUtility.logError(context, e, " sendOrderStartSMS: " + e.getLocalizedMessage());
            }
            apiSuccess = "Y";
            new LocalDeviceAuditService(context).createDeviceAuditEntry("Order " + orderData.getDisplayOrderId()
                    + ": Order start SMS sent.", "Z", orderData.getOrderId(), "P");
            return "Y";
        } catch (Throwable thr) {
            // On failure the stored OTP is cleared with time 0. The SMS flag becomes F when it was
            // Y, and N otherwise.
            DatabaseManager.getInstance(context).getOrderDBHandler().updateSendSmsApiResponse(orderData.getOrdUID(), "", 0L,
                    "Y".equalsIgnoreCase(orderData.getSendSmsStatus()) ? "F" : "N");
            AppLoggingUtility.logError(context, "SendOrderStartSMS: " + thr.getMessage());
            return apiSuccess;
        }
    }

/**
 * Lets the parent class update the server and the local row, then tells other devices who
 * completed the delivery. Broadcast errors are only logged, so the return value is always the
 * parent's result.
 */
@Override
    public boolean updateDeliveryDoneBy_Sync(int serverOrderId, String deliveryDoneBy, String ordUID) throws ApplicationException {

        boolean isOrderEdited = super.updateDeliveryDoneBy_Sync(serverOrderId, deliveryDoneBy, ordUID);

        if (isOrderEdited) {
            try {
                JSONObject jsonObject = createJsonRequestObject(RestoAppCache.getAppConfig(context));
                jsonObject.put("ordUID", ordUID);
                jsonObject.put("svOrdId", serverOrderId);
                jsonObject.put("deliveryDoneBy", deliveryDoneBy);
                // The flag goes with the broadcast so receiving devices store the value as already
                // synced.
                jsonObject.put("deliveryDoneBySyncFlag","Y");
                SyncServerMessageProcessor.getInstance(context).syncMessageToAllDevices(jsonObject, "a6001", "s2524");
            } catch (JSONException e) {
                AppLoggingUtility.logError(context, e, " updateDeliveryDoneBy_Sync: " + e.getLocalizedMessage());
            } catch (ApplicationException e) {
                AppLoggingUtility.logError(context, e, " updateDeliveryDoneBy_Sync: " + e.getLocalizedMessage());
            }
        }
        return isOrderEdited;
    }

    /**
     * Pushes changed notification statuses for every order the database lists as pending. One
     * request map is reused, and orderId and orderNotifStatus are overwritten on each pass. A
     * failing order is logged and the loop moves on. The flag is cleared only if the status was
     * not changed again during the call.
     */
    public void syncOrderNotifStatus2Server() {
        try {
            ArrayList<OrderData> orderDataList = DatabaseManager.getInstance(context).getOrderDBHandler().getOrderList4NotifStatusSync();
            // A null list means nothing to send. An empty list simply skips the loop.
            if (orderDataList == null)
                return;
            Map<String, String> request = createRequestObject(RestoAppCache.getAppConfig(context));
            OrderDBHandler orderDBHandler = DatabaseManager.getInstance(context).getOrderDBHandler();
            for (OrderData orderObj : orderDataList) {
            	if (orderObj.getOrderId() == 0) 
                    continue; // order not yet on the server
                try {
                    request.put("orderId", String.valueOf(orderObj.getOrderId()));
                    request.put("orderNotifStatus", orderObj.getOrderNotificationStatus());
                    ResponseVO responseVO = processServerRequestInSyncMode(request, "a1040", "s2399");
                    RowVO rowVO = null;
                    if (responseVO != null && responseVO.getTable() != null && responseVO.getTable().size() > 0) {
                        rowVO = responseVO.getTable().get(0);
                    }
                    if (rowVO != null && "Y".equalsIgnoreCase(rowVO.get("status"))) {
                        // Compares the stored change time with the snapshot. Snapshot 500 and
                        // stored 500 clears the flag; stored 650 keeps it for the next pass.
                        if (orderDBHandler.getOrderNotifUpdatedTime(orderObj.getOrdUID()) <=
                                orderObj.getOrderNotifStatusUpdateTime())
                            orderDBHandler.markSyncFlagOrderNotifStatusAsDone(orderObj.getOrdUID());
                    }
                } catch (Throwable thr) {
                    AppLoggingUtility.logError(context, "syncOrderNotifStatus2Server: "
                            + thr.getMessage(), orderObj.getOrderId());
                }
            }
        } catch (Throwable thr) {
            AppLoggingUtility.logError(context, "syncOrderNotifStatus2Server: " + thr.getMessage());
        }
    }

    /**
     * Downloads today's orders for the selected restaurant and merges each one into the local
     * database. The reply's first row carries status, lastOrderTime and lastOrderId; every other
     * key holds one order as a "~"-separated string. Orders are parsed by fixed position and
     * either merged into an existing record or created with their detail rows. The result is
     * sorted by order time. All exceptions are caught, so a partly filled response can come back.
     */
    public OrderListSyncResponse getOrderDataListFromServer(long lastOrderTime, Set<String> orderUIDSet) {
        OrderListSyncResponse responseVO = new OrderListSyncResponse();
        OrderData orderData;
        // Kept outside the loop so the catch block can log the id of the order that failed.
        int orderId = 0, localDbId;
        try {
            AppStateData appState = RestoAppCache.getAppState(context);
            Map<String, String> request = createRequestObject(RestoAppCache.getAppConfig(context));
            request.put("restaurantId", String.valueOf(appState.getSelectedRestoId()));
            // The window is always today's start and end, so only orders in that range can come
            // back.
            request.put("fromDate", String.valueOf(DateUtil.getTodaysStartTime(context)));
            request.put("toDate", String.valueOf(DateUtil.getTodaysEndTime(context)));
            request.put("lastOrderTimeFromUI", String.valueOf(lastOrderTime));
            // The cached last order id and the caller's last order time tell the server where the
            // previous poll stopped.
            request.put("lastOrderIdFromApp", String.valueOf(LastOrderSyncTimeCache.getLastOrderIdFromApp(context)));

            if (lastOrderTime <= 0)
                Timber.d("getOrderDataListFromServer: lastOrderTimeFromUI is zero. lastOrderTimeFromUI=%s",lastOrderTime);
            ResponseVO resVO = processServerRequestInSyncMode(request, "a1040", "s1073");
            RowVO row = null;

            TableVO table = resVO.getTable();
            if (!table.isEmpty())
                row = table.getRow(0);
            // An empty reply returns a response with its default values and no orders.
            if (row == null)
                return responseVO;
            responseVO.setHasChanges("Y".equalsIgnoreCase(row.get("status")));
            // The control keys are removed as they are read, so the keys the iterator visits are
            // order entries only.
            row.remove("status");

            responseVO.setLastOrderTime(AppUtil.parseLong(row.get("lastOrderTime")));
            // Both cache values are stored before any order is processed, so the next poll starts
            // from the server's marker even if some orders below fail.
            LastOrderSyncTimeCache.setLastOrderTime(context, responseVO.getLastOrderTime());
            LastOrderSyncTimeCache.setLastOrderIdFromApp(context, AppUtil.parseInt(row.get("lastOrderId")));
            if (responseVO.getLastOrderTime() <= 0)
                Timber.d("getOrderDataListFromServer: lastOrderTime got zero from server");
            if (LastOrderSyncTimeCache.getLastOrderIdFromApp(context) <= 0)
                Timber.d("getOrderDataListFromServer: lastOrderId got zero from server");

            row.remove("lastOrderTime");
            row.remove("lastOrderId");

            RemoteOrderDetailServiceExt remoteOrderDetailService = new RemoteOrderDetailServiceExt(context);
            LocalOrderDetailService localOrdDetailService = new LocalOrderDetailService(context);
            LocalPartialPaymentService localPartialPaymentService = new LocalPartialPaymentService(context);
            // Other devices are notified whenever at least one order entry came back, even if all
            // of them are later skipped.
            responseVO.setNotifyToAllDevices(!row.isEmpty());
            Iterator it = row.keySet().iterator();
            LocalDeviceAuditService localDeviceAuditService = new LocalDeviceAuditService(context);
            LocalOrderService localOrdService = new LocalOrderService(context);
            // These three services are created only when an order first needs them.
            RemoteDelAddressService remoteDelAddressService = null;
            LocalDelAddressService localDelAddressService = null;
            RemotePartialPaymentServiceExt remotePaymentService = null;
            try {
                while (it.hasNext()) {
                    String objProp = it.next().toString();
                    // Each value is split on "~" and read by position: 0 is the server order id, 1
                    // the display id, 55 the global unique id, 81 the order UID. Positions 16, 60
                    // and 71 are not read.
                    String[] objProps = row.get(objProp).split("~");
                    try {
                        orderId = AppUtil.getIntValAtIndex(objProps, 0);
                        long globalOrdUniqueId = AppUtil.getLongValAtIndex(objProps, 55);
                        // Orders whose UID is in the caller's set are skipped with a debug log and
                        // left out of the response, so their local copy is not overwritten from
                        // the cloud.
                        if (orderUIDSet != null && orderUIDSet.contains(AppUtil.getValAtIndex(objProps, 81))) {
                            localDeviceAuditService.createDebugOrderLogs(orderId, "Order " + AppUtil.getIntValAtIndex(objProps, 1) +
                                    ": Order can not download as order syncing failed");
                            continue;
                        }

                        // Looks up by server id first. If nothing matches and a global unique id
                        // exists, it tries that id and writes a log noting the fallback was
                        // needed.
                        OrderData existingOrderData = localOrdService.getOrderData4ServerOrderId(orderId, false);
                        if (existingOrderData == null) {
                            if (globalOrdUniqueId > 0)
                                existingOrderData = DatabaseManager.getInstance(context).getOrderDBHandler().getOrderData4GlobalOrdUniqueId(globalOrdUniqueId);
                            if (existingOrderData != null)
                                localDeviceAuditService.createOrderLogs(orderId, "Some Error condition because of that got " +
                                        "the app order data based on global order id. Need more troubleshooting for this condition", "J");
                        }
                        // A clone is changed so that existingOrderData keeps the local values for
                        // the comparisons below.
                        if (existingOrderData != null)
                            orderData = existingOrderData.cloneObj(context);
                        else
                            orderData = new OrderData();

                        orderData.setOrderId(AndroidAppUtil.getIntValueAtIndex(objProps, 0));
                        orderData.setDisplayOrderId(AndroidAppUtil.getIntValueAtIndex(objProps, 1));
                        orderData.setCustomerName(AndroidAppUtil.getValueAtIndex(objProps, 2));
                        orderData.setOrderStatusDesc(AndroidAppUtil.getValueAtIndex(objProps, 3));
                        orderData.setExpDeliveryTime(AndroidAppUtil.getLongValueAtIndex(objProps, 4));
                        orderData.setDeliveryTypeDesc(AndroidAppUtil.getValueAtIndex(objProps, 5));
                        orderData.setOrderType(AndroidAppUtil.getValueAtIndex(objProps, 6));
                        orderData.setOrderStatus(AndroidAppUtil.getValueAtIndex(objProps, 7));
                        orderData.setPhoneNumber(AndroidAppUtil.getValueAtIndex(objProps, 8));
                        orderData.setOrderTime(AndroidAppUtil.getLongValueAtIndex(objProps, 9));
                        orderData.setEmailId(AndroidAppUtil.getValueAtIndex(objProps, 10));
                        orderData.setDeliveryType(AndroidAppUtil.getValueAtIndex(objProps, 11));
                        orderData.setPaymentStatusDesc(AndroidAppUtil.getValueAtIndex(objProps, 12));
                        orderData.setOrderObjId(AndroidAppUtil.getIntValueAtIndex(objProps, 13));
                        orderData.setRestaurantTableId(AndroidAppUtil.getIntValueAtIndex(objProps, 14));
                        orderData.setAsapFlag(AndroidAppUtil.getValueAtIndex(objProps, 15));
                        orderData.setUpdatedTime(AndroidAppUtil.getLongValueAtIndex(objProps, 17));
                        orderData.setTaxAmount(AndroidAppUtil.getFloatValueAtIndex(objProps, 18));
                        orderData.setTipAmount(AndroidAppUtil.getFloatValueAtIndex(objProps, 19));
                        orderData.setTotalAmount(AndroidAppUtil.getFloatValueAtIndex(objProps, 20));
                        orderData.setCustomerId(AndroidAppUtil.getIntValueAtIndex(objProps, 21));
                        orderData.setAppliedCouponId(AndroidAppUtil.getIntValueAtIndex(objProps, 22));
                        orderData.setDiscountAmt(AndroidAppUtil.getFloatValueAtIndex(objProps, 23));
                        orderData.setFrCode(AndroidAppUtil.getValueAtIndex(objProps, 24));
                        orderData.setFrComment(AndroidAppUtil.getValueAtIndex(objProps, 25));
                        orderData.setDeliveryAddressServerId(AndroidAppUtil.getIntValueAtIndex(objProps, 26));
                        orderData.setDeliveryCharges(AndroidAppUtil.getFloatValueAtIndex(objProps, 27));
                        orderData.setLoyaltiAmtApplied(AndroidAppUtil.getFloatValueAtIndex(objProps, 28));
                        String paymentStatus = AndroidAppUtil.getValueAtIndex(objProps, 29);
                        String refundStatus = AndroidAppUtil.getValueAtIndex(objProps, 30);
                        String refundComments = AndroidAppUtil.getValueAtIndex(objProps, 31);
                        // When field 29 is P, fields 30 and 31 give the payment status and comment
                        // and the refund fields are blanked. Otherwise they are refund values. If
                        // the record has no local id or orderObjId and the refund status is D, the
                        // payment status is also set to D.
                        if ("P".equalsIgnoreCase(paymentStatus)) {
                            orderData.setPaymentStatus(refundStatus);
                            orderData.setPaymentComment(refundComments);
                            orderData.setRefundStatus("");
                            orderData.setRefundComments("");
                        } else {
                            orderData.setRefundStatus(refundStatus);
                            orderData.setRefundComments(refundComments);
                            localDbId = orderData.getLocalDbId();
                            if (localDbId <= 0 && orderData.getOrderObjId() <= 0 && "D".equalsIgnoreCase(orderData.getRefundStatus()))
                                orderData.setPaymentStatus("D");
                        }
                        orderData.setPaymentTransactionNo(AndroidAppUtil.getValueAtIndex(objProps, 32));
                        orderData.setRefundTransactionNo(AndroidAppUtil.getValueAtIndex(objProps, 33));
                        orderData.setCardConvCharges(AndroidAppUtil.getFloatValueAtIndex(objProps, 34));
                        orderData.setDeliveryAddressDesc(AndroidAppUtil.getValueAtIndex(objProps, 35));
                        orderData.setDelAddressInstructions(AndroidAppUtil.getValueAtIndex(objProps, 36));
                        orderData.setAndroidOrIosPayDesc(AndroidAppUtil.getValueAtIndex(objProps, 37));
                        orderData.setCardType(AndroidAppUtil.getValueAtIndex(objProps, 38));
                        orderData.setCardNumber(AndroidAppUtil.getValueAtIndex(objProps, 39));
                        orderData.setCreditApplied(AndroidAppUtil.getFloatValueAtIndex(objProps, 40));
                        orderData.setTipInCash(AndroidAppUtil.getValueAtIndex(objProps, 41));
                        orderData.setCouponCode(AndroidAppUtil.getValueAtIndex(objProps, 42));
                        orderData.setNonMonetoryCoupon(AndroidAppUtil.getValueAtIndex(objProps, 43));
                        orderData.setRefundAmt(AndroidAppUtil.getFloatValueAtIndex(objProps, 44));
                        orderData.setAdhocDiscountNote(AndroidAppUtil.getValueAtIndex(objProps, 45));
                        orderData.setAdhocDiscount(AndroidAppUtil.getFloatValueAtIndex(objProps, 46));
                        orderData.setOrderNotificationStatus(AndroidAppUtil.getValueAtIndex(objProps, 47));
                        orderData.setOrderObjType(AndroidAppUtil.getValueAtIndex(objProps, 48));
                        orderData.setPmtSettlementType(AppUtil.getValAtIndex(objProps, 49));
                        orderData.setPmtAdditionalInfo(AppUtil.getValAtIndex(objProps, 50));
                        orderData.setAmountPaid(AndroidAppUtil.parseFloat(AndroidAppUtil.getValueAtIndex(objProps, 51)));
                        orderData.setDineInNumberofGuest(AppUtil.getIntValAtIndex(objProps, 52));
                        orderData.setValidationStatus(AppUtil.getValAtIndex(objProps,53));
                        orderData.setPersonType(AppUtil.getValAtIndex(objProps,54));
                        orderData.setGlobalOrdUniqueId(AppUtil.getLongValAtIndex(objProps,55));
                        orderData.setDeliveryChargeNotes(AppUtil.getValAtIndex(objProps,56));
                        orderData.setComments(AppUtil.getValAtIndex(objProps,57));
                        orderData.setOrderSource(AppUtil.getValAtIndex(objProps,58));
                        orderData.setParentServerOrderId(AppUtil.getIntValAtIndex(objProps,59));
                        orderData.setOrderCancelComments(AppUtil.getValAtIndex(objProps,61));
                        orderData.setCateringBuffetOrderFlag(AppUtil.getValAtIndex(objProps,62));
                        orderData.setPricePerPerson(AppUtil.getFloatValAtIndex(objProps,63));
                        orderData.setOrderClosedTime(AppUtil.getLongValAtIndex(objProps,64));
                        orderData.setCgstAmount(AppUtil.getFloatValAtIndex(objProps, 65));
                        orderData.setSgstAmount(AppUtil.getFloatValAtIndex(objProps, 66));
                        orderData.setServiceTaxAmount(AppUtil.getFloatValAtIndex(objProps, 67));
                        orderData.setAppliedGcCode(AppUtil.getValAtIndex(objProps, 68));
                        orderData.setIsPosWebOrder(AppUtil.getValAtIndex(objProps,69));
                        orderData.setLoyaltyPointConsumed(AppUtil.getIntValAtIndex(objProps, 70));
                        orderData.setDeliveryDoneBy(AppUtil.getValAtIndex(objProps, 72));
                        orderData.setCustServiceCharge(AppUtil.getFloatValAtIndex(objProps, 73));
                        orderData.setUnderValueDeliveryCharge(AppUtil.getFloatValAtIndex(objProps, 74));
                        orderData.setCouponPublisher(AppUtil.getValAtIndex(objProps, 75));
                        orderData.setDeliveryStatus(AppUtil.getValAtIndex(objProps, 76));
                        orderData.setDeliveryCancelReason(AppUtil.getValAtIndex(objProps, 77));
                        orderData.setLocationBasedDelivery(AppUtil.getValAtIndex(objProps, 78));
                        orderData.setGratuityAmt(AppUtil.getFloatValAtIndex(objProps, 79));
                        orderData.setRestName(AppUtil.getValAtIndex(objProps,80));
                        orderData.setOrdUID(AppUtil.getValAtIndex(objProps, 81));
                        orderData.setParentOrdUID(AppUtil.getValAtIndex(objProps, 82));
                        orderData.setDelAddrUID(AppUtil.getValAtIndex(objProps, 83));
                        orderData.setCreatedBy(AppUtil.getIntValAtIndex(objProps, 84));
                        orderData.setUpdatedBy(AppUtil.getIntValAtIndex(objProps, 85));
                        orderData.setReservationTime(AppUtil.getLongValAtIndex(objProps,86));

                        // A server record without a UID gets a new one with prefix "o" before
                        // anything is saved.
                        if (AppUtil.isBlankCheckNullStr(orderData.getOrdUID()))
                            orderData.setOrdUID(UIDGenerator.generateUIDAfterDownload(context, "o"));
                        // Order sources found in the inherited setDefaultOrderSources set are
                        // stored as "".
                        if (setDefaultOrderSources.contains(orderData.getOrderSource()))
                            orderData.setOrderSource("");
                        // NR becomes RC and is flagged with the current time, so
                        // syncOrderNotifStatus2Server later pushes the RC status back.
                        if("NR".equalsIgnoreCase(orderData.getOrderNotificationStatus())) {
                            orderData.setOrderNotificationStatus("RC");
                            orderData.setSyncFlagOrderNotifStatus("Y");
                            orderData.setOrderNotifStatusUpdateTime(new Date().getTime());
                        }

                        // For a GUS person on an open (OP) order with a waiter id, the customer id
                        // is cleared and a placeholder guest name is blanked. Catering orders
                        // (type C) for GUS people that are not paid (D) only lose the customer id,
                        // and only when the catering feature is on.
                        if (orderData.getOrderObjId() > 0 && "OP".equalsIgnoreCase(orderData.getOrderStatus())
                                && "GUS".equalsIgnoreCase(orderData.getPersonType())) {
                            orderData.setCustomerId(0);
                            if (orderData.getCustomerName().equalsIgnoreCase("Guest User - Guest User") || orderData.getCustomerName().equalsIgnoreCase("Guest User"))
                                orderData.setCustomerName("");
                        } else if (FeatureUtil.isCateringOrderFeatureEnabled(context) && "C".equalsIgnoreCase(orderData.getOrderType())
                                && "GUS".equalsIgnoreCase(orderData.getPersonType())
                                && !"D".equalsIgnoreCase(orderData.getPaymentStatus()))
                            orderData.setCustomerId(0);
                        if (orderData.getOrderObjId() > 0)
                            Timber.d("Order #" + orderData.getDisplayOrderIdToShow() + " Downloaded. OrdUID" +
                                    orderData.getOrdUID() + ", UpdatedTime:" + orderData.getUpdatedTime() + ", updatedAtCloud:" + orderData.getUpdatedAtCloud());

                        // The local UID replaces the server value so existing detail, payment and
                        // comment rows keyed by UID stay linked.
                        if (existingOrderData != null) {
                            orderData.setOrdUID(existingOrderData.getOrdUID());
                            // Local changes that have not been uploaded win over the download when
                            // the sync flag is Y, the order has a waiter id and it is not a POS
                            // web order.
                            if ("Y".equalsIgnoreCase(existingOrderData.getSyncFlagOrder()) && existingOrderData.getOrderObjId() > 0 &&
                                    !"Y".equalsIgnoreCase(existingOrderData.getIsPosWebOrder())) {

                                localDeviceAuditService.createOrderLogs(orderData.getOrderId(), "Order " + orderData.getDisplayOrderId() + ": Local unsync changes found. Order ignored while downloading from cloud","J");
                                continue;   //not downloading order since local unsync data is there
                            }
                            //Things for debugging sync issues
                            StringBuilder builder = null;
                            // Tip, ad-hoc discount and loyalty differences are only logged. For
                            // example, a local tip of 2.0 and a server tip of 0.0 produce "Tip
                            // removed: 2.0 / 0.0" plus the two sync flags.
                            if (AndroidAppUtil.compareFloat(existingOrderData.getTipAmount(), orderData.getTipAmount()) != 0)
                                builder = new StringBuilder("Tip removed: " + existingOrderData.getTipAmount() + " / " + orderData.getTipAmount());
                            if (AndroidAppUtil.compareFloat(existingOrderData.getAdhocDiscount(), orderData.getAdhocDiscount()) != 0) {
                                if (builder == null)
                                    builder = new StringBuilder();
                                builder.append("Disc removed: ").append(existingOrderData.getAdhocDiscount()).append(" / ").append(orderData.getAdhocDiscount());
                            }
                            if (AndroidAppUtil.compareFloat(existingOrderData.getLoyaltiAmtApplied(), orderData.getLoyaltiAmtApplied()) != 0) {
                                if (builder == null)
                                    builder = new StringBuilder();
                                builder.append("LP removed: ").append(existingOrderData.getLoyaltiAmtApplied()).append(" / ").append(orderData.getLoyaltiAmtApplied());
                            }
                            if (builder != null) {
                                builder.append(" | SyncFlag-").append(existingOrderData.getSyncFlagOrder()).append(" | CLSyncFlag-").append(existingOrderData.getSyncFlagClosedOrder());
                                localDeviceAuditService.createOrderLogs(orderData.getOrderId(), "Order " + orderData.getDisplayOrderId() + ": Data removed. " + builder.toString(),"J");
                            }

                            // A POS web order whose total differs from the local copy is flagged
                            // as updated.
                            if ("Y".equalsIgnoreCase(orderData.getIsPosWebOrder()) && existingOrderData.getTotalAmount() != orderData.getTotalAmount())
                                orderData.setIsPosOrderUpdated("Y");

                            // When the local validation status is S or F, the contact details are
                            // still waiting to be validated. The local phone and name are kept,
                            // the customer id is cleared, and the status is reset to S so the
                            // validation is retried.
                            if ("S".equalsIgnoreCase(existingOrderData.getValidationStatus()) || "F".equalsIgnoreCase(existingOrderData.getValidationStatus())) {
                                localDeviceAuditService.createOrderLogs(orderData.getOrderId(), "Order " + orderData.getDisplayOrderId() + ": Unsync contact info found. Local:" +
                                        existingOrderData.getPhoneNumber() + "/" + existingOrderData.getCustomerName() + " | Remote:"
                                        + orderData.getPhoneNumber() + "/" + orderData.getCustomerName(),"J");
                                orderData.setPhoneNumber(existingOrderData.getPhoneNumber());
                                orderData.setCustomerName(existingOrderData.getCustomerName());
                                orderData.setCustomerId(0);
                                orderData.setValidationStatus("S");
                            }

                            // Waiter orders: local loyalty use is kept when the server reports
                            // none. The record is rewritten only if updatedTime is newer than
                            // updatedAtCloud at second precision. updatedAtCloud is not a parsed
                            // field, so it keeps the local value. Times 1700000000500 and
                            // 1700000000000 truncate to the same second, so no write happens.
                            if (existingOrderData.getOrderObjId() > 0) {
                                if (existingOrderData.getLoyaltyPointConsumed() > 0 && orderData.getLoyaltyPointConsumed() == 0) {
                                    orderData.setLoyaltiAmtApplied(existingOrderData.getLoyaltiAmtApplied());
                                    orderData.setLoyaltyPointConsumed(existingOrderData.getLoyaltyPointConsumed());
                                }
                                if (DateUtil.getTimeWithoutMilliseconds(context, orderData.getUpdatedTime()) > DateUtil.getTimeWithoutMilliseconds(context, orderData.getUpdatedAtCloud())) {
                                    DatabaseManager.getInstance(context).getOrderDBHandler().updateOrderRecord(orderData);
                                }

                                ArrayList<OrderDetailData> listOrderDetail = null;
                                // Detail rows are fetched only for a POS web order that has none
                                // stored locally.
                                if ("Y".equalsIgnoreCase(existingOrderData.getIsPosWebOrder()) && !localOrdDetailService.isOrderDetailsExits(existingOrderData.getOrdUID(), 0))
                                    listOrderDetail = remoteOrderDetailService.getOrderDetailList_sync(orderData.getOrderId(), orderData.getOrdUID(), orderData.getOrderStatus());
                                if (DateUtil.getTimeWithoutMilliseconds(context, orderData.getUpdatedTime()) > DateUtil.getTimeWithoutMilliseconds(context, orderData.getUpdatedAtCloud())) {
                                    // When details were fetched, null is passed so the helper
                                    // reloads the order from the database; otherwise the in-memory
                                    // copy is sent.
                                    sendOrderDownloadChangesToAllDevices(orderData.getOrdUID(), listOrderDetail != null ? null : orderData);
                                }
                                if (listOrderDetail != null)
                                    sendOrderDetailChangesToAllDevices(orderData.getOrdUID(), listOrderDetail, lastOrderTime > 0);
                            } else {
                                // Orders without a waiter id get no record update here; only
                                // missing detail rows are downloaded and broadcast.
                                ArrayList<OrderDetailData> listOrderDetail = null;
                                if (!localOrdDetailService.isOrderDetailsExits(existingOrderData.getOrdUID(), 0))
                                    listOrderDetail = remoteOrderDetailService.getOrderDetailList_sync(orderData.getOrderId(), orderData.getOrdUID(), orderData.getOrderStatus());
                                if (listOrderDetail != null)
                                    sendOrderDetailChangesToAllDevices(orderData.getOrdUID(), listOrderDetail, lastOrderTime > 0);
                            }

                        } else {
                            // A new order's address UID is resolved from the local address with
                            // the same server id. Failing that, the address is fetched from the
                            // server, and if that finds nothing the UID is "".
                            if (orderData.getDeliveryAddressServerId() > 0) {
                                if (remoteDelAddressService == null)
                                    remoteDelAddressService = new RemoteDelAddressService(context);
                                if (localDelAddressService == null)
                                    localDelAddressService = new LocalDelAddressService(context);
                                DelAddressData addressData = localDelAddressService.getAddressDataByServerId(orderData.getDeliveryAddressServerId());
                                if (addressData == null) {
                                    DelAddressData remAddrData = remoteDelAddressService.getDelAddressData_Sync(orderData.getDeliveryAddressServerId());
                                    orderData.setDelAddrUID(remAddrData != null ? remAddrData.getDaUID() : "");
                                } else
                                    orderData.setDelAddrUID(addressData.getDaUID());
                            }
                            if ("Y".equalsIgnoreCase(orderData.getIsPosWebOrder())) {
                                if (orderData.getGratuityAmt() > 0) {
                                    LocalOrderService localOrderService = new LocalOrderService(context);
                                    // The expected gratuity is recalculated from the order total
                                    // and compared with the downloaded amount.
                                    float newGratuity = localOrderService.getGratuityToApply(orderData, orderData.getTotalAmount());
                                    // gratuity differs from the calculated value, so it is treated as manually edited
                                    if (AndroidAppUtil.compareFloat(newGratuity, orderData.getGratuityAmt()) != 0) {
                                        orderData.setIsGratuityManuallyEdited("Y");
                                    }
                                }
                            }

                            // Every newly created order is flagged as updated.
                            orderData.setIsPosOrderUpdated("Y");

                            // The order row is created before its details, so the detail download
                            // below can attach rows to the UID.
                            localDbId = DatabaseManager.getInstance(context).getOrderDBHandler().createOrderRecord(orderData, false);
                            orderData.setLocalDbId(localDbId);
                            int downloadOrderDetailAttempts = 0;
                            ArrayList<OrderDetailData> listOrderDetail = null;
                            // Orders with a waiter id get a single detail download. If it throws,
                            // the per-order catch skips the order, but its row stays created.
                            if (orderData.getOrderObjId() != 0) {
                                listOrderDetail = remoteOrderDetailService.getOrderDetailList_sync(orderData.getOrderId(), orderData.getOrdUID(), orderData.getOrderStatus());
                            } else {
                                // up to three attempts to download the order details
                                boolean orderDownloadSuccess;
                                // Up to three attempts. A thrown attempt deletes any partial rows,
                                // and success is judged by isOrderDetailDownloaded. Example:
                                // attempts 0 and 1 find no details; attempt 2 ends the loop
                                // whatever the result.
                                do {
                                    try {
                                        listOrderDetail = remoteOrderDetailService.getOrderDetailList_sync(orderData.getOrderId(), orderData.getOrdUID(), orderData.getOrderStatus());
                                    } catch (Exception e) {
                                        localOrdDetailService.deleteOrderDetails4Order(orderData.getOrdUID());
                                    }
                                    orderDownloadSuccess = isOrderDetailDownloaded(orderData);
                                    if (orderDownloadSuccess == false && downloadOrderDetailAttempts == 2) {
                                        orderDownloadSuccess = true;
                                    }
                                    downloadOrderDetailAttempts++;
                                } while (orderDownloadSuccess == false);
                                // The display id of the newest order without a waiter id is
                                // reported back.
                                responseVO.setLastOnlineOrderId(orderData.getDisplayOrderId());
                            }
                            // null makes the helper reload the order that was just stored.
                            sendOrderDownloadChangesToAllDevices(orderData.getOrdUID(), null);
                            sendOrderDetailChangesToAllDevices(orderData.getOrdUID(), listOrderDetail, lastOrderTime > 0);

                            if("Y".equalsIgnoreCase(orderData.getIsPosWebOrder())){
                                // Ringer notifications are collected only after the polling
                                // service has run at least once.
                                if(RestoAppCache.getAppState(context).getLastPollingSerRunningTime() > 0){
                                    if(responseVO.getSetOrderIds4RingerNotif() == null)
                                        responseVO.setSetOrderIds4RingerNotif(new HashSet<>());
                                    responseVO.getSetOrderIds4RingerNotif().add(orderData.getOrderId());
                                }
                            }
                            // Before the first polling run, downloads are written as debug logs
                            // instead of order logs.
                            if(RestoAppCache.getAppState(context).getLastPollingSerRunningTime() > 0)
                                localDeviceAuditService.createOrderLogs(orderData.getOrderId(), "Order " + orderData.getDisplayOrderId() + " downloaded","P");
                            else
                                localDeviceAuditService.createDebugOrderLogs(orderData.getOrderId(), "Order " + orderData.getDisplayOrderId() + " downloaded");
                        }

                        // Partial payments are fetched only when none are stored for the order. A
                        // failure is logged and does not drop the order.
                        if (localPartialPaymentService.getPartialPaymentListByOdUID(orderData.getOrdUID(), true).size() <= 0) {
                            if (remotePaymentService == null)
                                remotePaymentService = new RemotePartialPaymentServiceExt(context);
                            try {
                                remotePaymentService.syncPartialPaymentList4Order(orderData.getOrderId(), orderData.getOrdUID(), true);
                            } catch (Throwable t) {
                                AppLoggingUtility.logError(context, t, CLASS_ID + " syncPartialPaymentList4Order: ");
                            }
                        }
                        // Only type C orders have their comments downloaded.
                        if ("C".equalsIgnoreCase(orderData.getOrderType())) {
                            RemoteOrderCommentService remoteOrderCommentService = new RemoteOrderCommentService(context);
                            remoteOrderCommentService.downloadOrderComments4Order(orderData.getOrderId(), orderData.getOrdUID());
                        }
                        // Only orders that reach this line are returned; skipped or failed orders
                        // are left out.
                        responseVO.addOrder(orderData);
                    } catch (Throwable thr) {
                        Timber.e(thr, "ordId:%s" , orderId);
                    }
                }
            } catch (Throwable thr) {
                // A failure outside the per-order handler ends the loop, but orders already added
                // are still sorted and returned.
                AppLoggingUtility.logError(context, thr, CLASS_ID + " getOrderDataListFromServer: " + thr.getMessage()+thr.getStackTrace());
            }

            if (responseVO.getOrdList() != null) {
                // Ascending by order time. Comparing Date objects gives the same order as
                // comparing the millisecond values.
                Collections.sort(responseVO.getOrdList(), (o1, o2) -> {
                    Date date1 = new Date(o1.getOrderTime());
                    Date date2 = new Date(o2.getOrderTime());
                    return date1.compareTo(date2);
                });
            }
        } catch (Throwable thr) {
            Timber.e(thr);
        }
        return responseVO;
    }

    /**
     * Posts one special-menu line along with the order's recalculated totals, then stores the line
     * id the server returns. It returns null when the reply table is empty, and "Y" on success. A
     * non-"Y" status throws, so syncOrderWithServer treats the whole upload as failed.
     */
    private String sendOrderLineItem(OrderDetailData orderDetailData) throws ApplicationException {
        String status = null;
        LocalOrderService localOrderService = new LocalOrderService(context);
        // Totals are recalculated and reloaded first, so the tax and total sent include this line.
        localOrderService.recalculateOrderTotals(orderDetailData.getOrdUID(), false);
        OrderData orderData = localOrderService.getOrderDataByOdUID(orderDetailData.getOrdUID());
        Map<String, String> request = createRequestObject(RestoAppCache.getAppConfig(context));

        request.put("lineItemId", String.valueOf(orderDetailData.getOrderLineItemId()));
        request.put("splMenuQty", String.valueOf(orderDetailData.getMenuQuantity()));
        request.put("splMenuPrice", String.valueOf(orderDetailData.getPrice()));
        request.put("splMenuName", String.valueOf(orderDetailData.getPriceLabel()));
        // String.valueOf turns a null note into the text "null" rather than leaving it out.
        request.put("splMenuDesc", String.valueOf(orderDetailData.getOrderNotes()));
        request.put("orderId", String.valueOf(orderData.getOrderId()));

        request.put("taxAmt", String.valueOf(orderData.getTaxAmount()));
        request.put("totalAmt", String.valueOf(orderData.getTotalAmount()));
        request.put("cgstAmount", String.valueOf(orderData.getCgstAmount()));
        request.put("sgstAmount", String.valueOf(orderData.getSgstAmount()));
        request.put("serviceTaxAmount", String.valueOf(orderData.getServiceTaxAmount()));

        request.put("ordLineObjectId", String.valueOf(orderDetailData.getOrdDetailObjectId()));
        request.put("ordLineObjectType", orderDetailData.getOrdDetailObjectType());
        request.put("odSplitCount", String.valueOf(orderDetailData.getOdSplitCount()));
        request.put("toGoOrderFlag", orderDetailData.getToGoOrderFlag());
        request.put("ordDetailUID", orderDetailData.getOrdDetailUID());
        request.put("orderUID", orderDetailData.getOrdUID());
        request.put("orderPart", String.valueOf(orderDetailData.getOrderPart()));
        request.put("ordDtlStatus", orderDetailData.getOrderDetailStatus());
        request.put("taxable", orderDetailData.getTaxableCustomMenu());

        ResponseVO responseVO = processServerRequestInSyncMode(request, "a1034", "s2129");
        TableVO table = responseVO.getTable();
        if (!table.isEmpty()) {
            RowVO rowVO = table.getRow(0);
            status = rowVO.get("status");
            if (!"Y".equals(status)) {
                throw new ApplicationException("Error while sending custom menu");
            }
            int lineItemId = AppUtil.parseInt(rowVO.get("lineItemId"));
            LocalOrderDetailService localOrderDetailService = new LocalOrderDetailService(context);
            // The local row gets the server line id before the other devices are told about it.
            localOrderDetailService.updateSpecialMenuAfterSync(orderDetailData, orderDetailData.getOrdDetailUID(), lineItemId);

            try {
                JSONObject jsonObject = createJsonRequestObject(RestoAppCache.getAppConfig(context));
                jsonObject.put("lineItemId", lineItemId);
                jsonObject.put("oddUID", orderDetailData.getOrdDetailUID());
                SyncServerMessageProcessor.getInstance(context).syncMessageToAllDevices(jsonObject, "a6001", "s2129");
            } catch (JSONException e) {
                AppLoggingUtility.logError(context, e, " sendOrderLineItem: " + e.getLocalizedMessage());
            }
        }
        return status;
    }

    /**
     * Builds the body of an SQL IN list for the order UID filters. Each value goes through
     * DatabaseUtils.sqlEscapeString, which quotes it and doubles inner single quotes; null becomes
     * ''. Example: a and b'c give 'a','b''c'. An empty set returns '' so the list still has one
     * element.
     */
    private static String toQuotedSqlList(Set<String> values) {
        if (values.isEmpty())
            return "''";
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0)
                builder.append(',');
            builder.append(DatabaseUtils.sqlEscapeString(value == null ? "" : value));
        }
        return builder.toString();
    }

    /**
     * Encodes a detail's options as id_option_price_desc_uid, each ending with "#", and sums their
     * prices. A null list gives "null" and "0.0"; an empty list gives "" and "0.0". Two options
     * priced 1.5 and 2.0 give a total of "3.5".
     */
    private String[] getMenuOptionString(String orderDetailUIDForService) {
        ArrayList<OrderDetailOptionData> options = DatabaseManager.getInstance(context).getWaiterOrderDetailOptionDBHandler().getOrderDetailOptionList(orderDetailUIDForService,false,"N");

        StringBuilder builder = new StringBuilder();
        String[] response = new String[2];
        response[0] = "";
        response[1] = "0";
        float totalOptionAmt = 0;

        if (options != null) {
            for (OrderDetailOptionData option : options) {
                builder.append(option.getMenuOptionId()).append("_");
                builder.append(option.getMenuOption()).append("_");
                builder.append(option.getPrice()).append("_");
                builder.append(option.getOptionDesc()).append("_");
                builder.append(option.getOrdDetailOptUID()).append("#");
                totalOptionAmt += option.getPrice();
            }
        } else {
            builder.append("null");
        }
        response[0] = builder.toString();
        response[1] = String.valueOf(totalOptionAmt);

        return response;
    }

    /**
     * Asks the server to send the receipt for a closed order. An order without a server id is
     * logged as not synced and returns false with no call. On "Y" the local send-receipt flag is
     * cleared and the email is broadcast to other devices.
     */
    boolean sendReceiptAfterClosingOrder_sync(OrderData orderData) throws ApplicationException {
        Map<String, String> request = createRequestObject(RestoAppCache.getAppConfig(context));

        request.put("orderId", String.valueOf(orderData.getOrderId()));
        request.put("sendReceipt", orderData.getSendEmail());
        request.put("custEmail", orderData.getEmailId());

        if (orderData.getOrderId() <= 0) {
            LocalOrderService localOrderService = new LocalOrderService(context);
            localOrderService.createLog4OrdNotSynced(orderData, "sendReceiptAfterClose");
            return false;
        }

        ResponseVO responseVO = processServerRequestInSyncMode(request, "a1034", "s2175");
        RowVO rowVO = null;
        if (responseVO != null && responseVO.getTable() != null && responseVO.getTable().size() > 0) {
            rowVO = responseVO.getTable().get(0);
        }
        boolean apiSuccess = false;
        if (rowVO != null && "Y".equalsIgnoreCase(rowVO.get("status"))) {
            LocalOrderService localOrderService = new LocalOrderService(context);
            localOrderService.updateSendReceiptEmail(orderData.getOrdUID(), "N", orderData.getEmailId());
            apiSuccess = true;
            try {
                JSONObject jsonObject = createJsonRequestObject(RestoAppCache.getAppConfig(context));
                jsonObject.put("ordUID", orderData.getOrdUID());
                jsonObject.put("emailId", orderData.getEmailId());
                SyncServerMessageProcessor.getInstance(context).syncMessageToAllDevices(jsonObject, "a6001", "s2175");
            } catch (JSONException e) {
                AppLoggingUtility.logError(context, e, CLASS_ID + " sendReceiptAfterClosingOrder_sync "+ e.getLocalizedMessage());
            }
        }
        return apiSuccess;
    }

    /**
     * Calls the two-argument overload with false. Only when it returns "Y" are the validated
     * contact and loyalty details sent to other devices; send errors are only logged.
     */
    public void markValidPhoneNo4Order(OrderData orderData) {
        String valStatus = markValidPhoneNo4Order(orderData, false);
        if ("Y".equalsIgnoreCase(valStatus)) {
            try {
                JSONObject jsonObject = createJsonRequestObject(RestoAppCache.getAppConfig(context));
                jsonObject.put("ordUID", orderData.getOrdUID());
                jsonObject.put("phoneNo", orderData.getPhoneNumber());
                jsonObject.put("custName", orderData.getCustomerName());
                jsonObject.put("emailId", orderData.getEmailId());
                jsonObject.put("validatedByOTP", "N");
                jsonObject.put("otp4Validtion", "N");
                jsonObject.put("totalLPBal4Customer", orderData.getTotalLoyaltyPointBal4Customer());
                jsonObject.put("totalLPRedeemedToday", orderData.getTotalLoyaltyPointsRedemedToday());
                jsonObject.put("customerId", orderData.getCustomerId());
                SyncServerMessageProcessor.getInstance(context).syncMessageToAllDevices(jsonObject, "a1034", "s2184");
            } catch (JSONException e) {
                AppLoggingUtility.logError(context, e, " Sync markValidPhoneNo4Order: " + e.getLocalizedMessage());
            } catch (ApplicationException e) {
                AppLoggingUtility.logError(context, e, " Sync markValidPhoneNo4Order: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Posts the close of an order with payments, taxes and card details. Estimate orders return
     * true with no call. External orders have both sync flags cleared and return true. Any
     * exception is logged and false is returned.
     */
    boolean closeOrder(OrderData data) {
        boolean isSyncDone = false;
        try {
            if ("Y".equalsIgnoreCase(data.getEstimateOrderFlag()))
                return true; // estimate orders are not synced
            else if (data.isExternalOrder()) {
                DatabaseManager.getInstance(context).getOrderDBHandler().markSyncFlagOFF(data.getOrdUID());
                DatabaseManager.getInstance(context).getOrderDBHandler().markOrderClosedSyncStatusAsDone(data.getOrdUID());
                Timber.e("Sync Close order skipped. Its external order " + data.getExtDisplayOrderId() + ", OrderId: " + data.getOrderId());
                return true;
            }

            // If detail rows are still waiting to upload, the close is deferred: the order's sync
            // flag is turned back on and true is returned without contacting the server.
            int listCount = DatabaseManager.getInstance(context).getOrderDetailDBHandler().getOrderDetailList4SyncProcess(data.getOrdUID()).size();
            if (listCount > 0) {
                DatabaseManager.getInstance(context).getOrderDBHandler().setSyncFlagON(data.getOrdUID());
                new LocalDeviceAuditService(context).createDeviceAuditEntry("There are few order details added when sync" +
                                " process was in progress. Ignoring close order for this occurance "
                                + data.getDisplayOrderId(), "Z", data.getOrderId(),
                        "J");
                return true;
            }

            Map<String, String> request = createRequestObject(RestoAppCache.getAppConfig(context));
            String ordUID = data.getOrdUID();
            request.put("orderId", String.valueOf(data.getOrderId()));
            request.put("tipAmt", String.valueOf(data.getTipAmount()));
            request.put("taxAmt", String.valueOf(data.getTaxAmount()));
            request.put("discountAmt", String.valueOf(data.getDiscountAmt()));
            request.put("appliedCouponId", String.valueOf(data.getAppliedCouponId()));
            request.put("couponCode", data.getCouponCode());
            request.put("loyaltyPointConsumed", String.valueOf(data.getLoyaltyPointConsumed()));
            request.put("loyaltiDiscount", String.valueOf(data.getLoyaltiAmtApplied()));
            // Blank token and card number are sent as "" rather than null.
            request.put("token", AndroidAppUtil.isBlank(data.getToken()) ? "" : data.getToken());
            request.put("cardNumber", AndroidAppUtil.isBlank(data.getCardNumber()) ? "" : data.getCardNumber());
            request.put("cvc", data.getCvc());
            request.put("expMonth", String.valueOf(data.getExpMonth()));
            request.put("expYear", String.valueOf(data.getExpYear()));
            request.put("cardType", data.getCardType());
            request.put("receiptEmail", data.getEmailId());
            request.put("currTime", String.valueOf(new Date().getTime()));
            request.put("lastName", data.getCustomerLName());
            request.put("firstName", data.getCustomerFName());
            request.put("customerId", String.valueOf(data.getCustomerId()));
            request.put("guestUserPhone", data.getPhoneNumber());
            request.put("guestUserEmailId", data.getEmailId());
            request.put("guestUserFName", data.getCustomerName());
            request.put("guestUserLName", "");
            request.put("cardConvFees", String.valueOf(data.getCardConvCharges()));
            request.put("adhocDiscAmt", String.valueOf(data.getAdhocDiscount()));
            request.put("adhocDiscNote", data.getAdhocDiscountNote());
            request.put("sendEmail", data.getSendEmail());
            request.put("sendSms", data.getSendSms());
            request.put("validationStatus", data.getValidationStatus());
            request.put("masterFacId", String.valueOf(RestoAppCache.getAppConfig(context).getMasterFacilityId()));

            request.put("pmtSettlementType", data.getPmtSettlementType());
            request.put("amountPaid", String.valueOf(data.getAmountPaid()));
            request.put("pmtAddInfo", data.getPmtAdditionalInfo());

            LocalPartialPaymentService localPmtService = new LocalPartialPaymentService(context);
            // The last argument is false here and true in syncChangesAfterCloseOrder2Cloud; index
            // 1 holds the payment UIDs that belong to this settlement.
            String[] partialPmtsToPost = localPmtService.getAllPartialPmtList4Order2PostCloud(data.getOrdUID(),
                    data.getOrderId(), false);
            String paymentSettlement = AppUtil.getValAtIndex(partialPmtsToPost, 0);
            request.put("paymentSettlement", paymentSettlement);

            request.put("orderClosedTime", String.valueOf(data.getOrderClosedTime()));
            request.put("cgstAmount", String.valueOf(data.getCgstAmount()));
            request.put("sgstAmount", String.valueOf(data.getSgstAmount()));
            request.put("serviceTaxAmount", String.valueOf(data.getServiceTaxAmount()));
            request.put("gratuityAmount", String.valueOf(data.getGratuityAmt()));

            ResponseVO responseVO = processServerRequestInSyncMode(request, "a1034", "s2076");
            RowVO rowVO = null;

            if (responseVO != null && responseVO.getTable() != null && responseVO.getTable().size() > 0) {
                rowVO = responseVO.getTable().get(0);
            }
            // On "Y", the local close state and the posted payments are marked together, then the
            // other devices are told which payment UIDs were settled.
            if (rowVO != null && "Y".equalsIgnoreCase(rowVO.get("status"))) {
                isSyncDone = true;
                LocalOrderService localOrderService = new LocalOrderService(context);
                localOrderService.updateOrderAfterCloseOrderSync(data, ordUID, AppUtil.getValAtIndex(partialPmtsToPost, 1));
                try {
                    JSONObject jsonObject = createJsonRequestObject(RestoAppCache.getAppConfig(context));
                    jsonObject.put("ordUID", data.getOrdUID());
                    jsonObject.put("pptUIDs", AppUtil.getValAtIndex(partialPmtsToPost, 1));
                    SyncServerMessageProcessor.getInstance(context).syncMessageToAllDevices(jsonObject, "a6001", "s2076");
                } catch (JSONException e) {
                    AppLoggingUtility.logError(context, e, CLASS_ID + " closeOrder syncMessageToAllDevices: " + e.getLocalizedMessage());
                }
            }
        } catch (Throwable thr) {
            AppLoggingUtility.logError(context, " closeOrder: " + thr.getMessage());
        }
        return isSyncDone;
    }

    /**
     * Posts tip and payment changes made after an order was closed. An order without a server id
     * is logged and returns true with no call. On "Y" the post-close flag and the posted payment
     * flags are cleared. Errors are logged, and rethrown as ApplicationException only when
     * checkInternet is set.
     */
    public boolean syncChangesAfterCloseOrder2Cloud(OrderData orderData, boolean checkInternet) throws ApplicationException {
        boolean isSyncDone = false;
        Map<String, String> request = createRequestObject(RestoAppCache.getAppConfig(context));

        request.put("orderId", String.valueOf(orderData.getOrderId()));
        request.put("tipAdded", String.valueOf(orderData.getTipAmount()));
        if (orderData.getOrderId() <= 0) {
            LocalOrderService localOrderService = new LocalOrderService(context);
            localOrderService.createLog4OrdNotSynced(orderData, "PostCloseOrderTip");
            return true;
        }
        try {
            LocalPartialPaymentService localPmtService = new LocalPartialPaymentService(context);
            String[] partialPmtsToPost = localPmtService.getAllPartialPmtList4Order2PostCloud(orderData.getOrdUID(), orderData.getOrderId(), true);
            String paymentSettlement = AppUtil.getValAtIndex(partialPmtsToPost, 0);
            request.put("partialPmts4Tip", paymentSettlement);
            request.put("masterFacId", String.valueOf(RestoAppCache.getAppConfig(context).getMasterFacilityId()));

            // An empty table leaves status "", so nothing is marked and the method returns false.
            TableVO table = processServerRequestInSyncMode(request, "a1034", "s2185").getTable();
            String status = "";
            if (!table.isEmpty()) {
                status = table.getRow(0).get("status");
            }

            if ("Y".equalsIgnoreCase(status)) {
                DatabaseManager.getInstance(context).getOrderDBHandler().markSyncFlagUpdateOrderAfterCloseAsDone(orderData.getOrdUID());
                DatabaseManager.getInstance(context).getPartialPaymentDBHandler().markSyncFlagPost2CloudAsDone(AppUtil.getValAtIndex(partialPmtsToPost, 1));
                isSyncDone = true;
            }
        } catch (Throwable thr) {
            AppLoggingUtility.logError(context, " syncChangesAfterCloseOrder2Cloud: " + thr.getMessage());
            if (checkInternet)
                throw new ApplicationException(thr.getMessage());
        }
        return isSyncDone;
    }

    /**
     * Uploads all pending order comments in one JSON request. Gson serialises the list with its
     * generic type. The reply's dataMap.commentIds is "~"-separated and lines up with the list by
     * index. New comments (id zero or less) take the id at their index; existing comments with
     * status P are deleted locally; the rest have their sync flag cleared.
     */
    public void postOrderNotes2Cloud() {
        try {
            ArrayList<OrderCommentData> cmtList = DatabaseManager.getInstance(context).getOrderCommentDBHandler()
                    .getOrderCommentList2Sync2Cloud();
            if (cmtList == null)
                return;
            Map<String, String> request = createRequestObject(RestoAppCache.getAppConfig(context));

            request.put("objectId", String.valueOf(RestoAppCache.getAppConfig(context).getCurrentLoginPersonId()));
            request.put("objectType", RestoAppCache.getAppConfig(context).getUserType());
            // The TypeToken keeps the ArrayList element type for Gson, so each entry is serialised
            // as OrderCommentData.
            Type commentListType = new TypeToken<ArrayList<OrderCommentData>>() {}.getType();
            request.put("strOrdComments", new Gson().toJson(cmtList, commentListType));
            ResponseVO responseVO = processServerRequestInSyncMode_Json(request, "a1024", "s2324");
            JSONObject jObj = null;
            if (responseVO != null)
                jObj = responseVO.getJsonResponse();
            if (jObj != null && "Y".equalsIgnoreCase(jObj.optString("status"))) {
                jObj = jObj.getJSONObject("dataMap");
                String[] commentIds = jObj.optString("commentIds").split("~");
                OrderCommentDBHandler orderCommentDBHandler = DatabaseManager.getInstance(context).getOrderCommentDBHandler();
                int size = cmtList.size();
                for (int i = 0; i < size; i++) {
                    OrderCommentData orderCommentData = cmtList.get(i);
                    if (orderCommentData.getCommentId() <= 0) {
                        // Example: if the first entry is new and commentIds starts with 501, that
                        // comment's local row is given id 501.
                        orderCommentDBHandler.updateCommentId(orderCommentData.getAppCommentId(), AppUtil.getIntValAtIndex(commentIds, i));
                    } else if("P".equalsIgnoreCase(orderCommentData.getStatus()))
                        orderCommentDBHandler.deleteRecord(orderCommentData.getAppCommentId());
                    else
                        orderCommentDBHandler.markSyncFlagOff(orderCommentData.getAppCommentId());
                }
            }
        } catch (Throwable thr) {
            AppLoggingUtility.logError(context, "postOrderNotes2Cloud: " + thr.getMessage());
        }
    }

    /**
     * Pushes receipt and kitchen print flags for regular orders. When a UID set is given, only
     * those orders are included, using the quoted list. Nothing is sent if all three id lists are
     * blank. On "Y" each non-blank group is marked synced separately, so order ids and detail or
     * line ids are updated independently.
     */
    public void syncPrintStatusToServer(Set<String> orderUIDSet) {
        try {
            String orderIds = null;
            String orderDetailIds = null, orderLineItemIds = null;

            if(orderUIDSet != null) {
                String orduids = toQuotedSqlList(orderUIDSet);
                orderIds = DatabaseManager.getInstance(context).getOrderDBHandler().getReceiptPrintedAndNotSyncedOrders(false, orduids);
                orderDetailIds = DatabaseManager.getInstance(context).getOrderDetailDBHandler().getKitchenPrintedAndNotSyncedOrderDetailIds(false, orduids);
                orderLineItemIds = DatabaseManager.getInstance(context).getOrderDetailDBHandler().getKitchenPrintedAndNotSyncedOrderLineItemIds(orduids);
            } else {
                orderIds = DatabaseManager.getInstance(context).getOrderDBHandler().getReceiptPrintedAndNotSyncedOrders(false, null);
                orderDetailIds = DatabaseManager.getInstance(context).getOrderDetailDBHandler().getKitchenPrintedAndNotSyncedOrderDetailIds(false, null);
                orderLineItemIds = DatabaseManager.getInstance(context).getOrderDetailDBHandler().getKitchenPrintedAndNotSyncedOrderLineItemIds(null);
            }

            if (AppUtil.isBlank(orderIds) && AppUtil.isBlank(orderDetailIds) && AppUtil.isBlank(orderLineItemIds))
                return;
            Map<String, String> request = createRequestObject(RestoAppCache.getAppConfig(context));
            request.put("orderIds", orderIds);
            request.put("orderDetailIds", orderDetailIds);
            request.put("lineItemIds", orderLineItemIds);
            request.put("printStatus", "Y");

            ResponseVO responseVO = processServerRequestInSyncMode(request, "a1034", "s2139");
            TableVO table = responseVO.getTable();
            RowVO row = null;
            if (!table.isEmpty()) {
                row = table.getRow(0);
                if (row != null && "Y".equals(row.get("status"))) {
                    if (!AndroidAppUtil.isBlank(orderIds)) {
                        DatabaseManager.getInstance(context).getOrderDBHandler().updateReceiptPrintSyncStatus(orderIds, "N", false);
                    }
                    if (!AndroidAppUtil.isBlank(orderDetailIds)) {
                        LocalOrderDetailService orderDetailService = new LocalOrderDetailService(context);
                        orderDetailService.updateKitchenPrintSyncStatusAsDone(orderDetailIds, "");
                    }
                    if (!AndroidAppUtil.isBlank(orderLineItemIds)) {
                        LocalOrderDetailService odService = new LocalOrderDetailService(context);
                        // Line-item ids go in the second argument, with "" for detail ids, so only
                        // the special-menu rows are marked.
                        odService.updateKitchenPrintSyncStatusAsDone("", orderLineItemIds);
                    }
                }
            }
        } catch (Throwable thr) {
            AppLoggingUtility.logError(context, "syncPrintStatusToServer: " + thr.getMessage());
        }
    }

    /**
     * Same print-status push for external orders, gated by the external-order feature. It covers
     * receipts and detail rows only, and updates receipts with the external flag set.
     */
    public void syncPrintStatusToServer4ExternalOrder() {
        try {
            if(!FeatureUtil.isShowExternalOrder(context))
                return;

            String orderIds = DatabaseManager.getInstance(context).getOrderDBHandler().
                    getReceiptPrintedAndNotSyncedOrders(true, null);
            String orderDetailIds = DatabaseManager.getInstance(context).getOrderDetailDBHandler().
                    getKitchenPrintedAndNotSyncedOrderDetailIds(true, null);
            if (AppUtil.isBlank(orderIds) && AppUtil.isBlank(orderDetailIds))
                return;
            Map<String, String> request = createRequestObject(RestoAppCache.getAppConfig(context));
            request.put("orderIds", orderIds);
            request.put("orderDetailIds", orderDetailIds);
            request.put("printStatus", "Y");

            ResponseVO responseVO = processServerRequestInSyncMode(request, "a1034", "s2594");
            TableVO table = responseVO.getTable();
            RowVO row = null;
            if (!table.isEmpty()) {
                row = table.getRow(0);
                if (row != null && "Y".equals(row.get("status"))) {
                    if (!AndroidAppUtil.isBlank(orderIds)) {
                        DatabaseManager.getInstance(context).getOrderDBHandler().updateReceiptPrintSyncStatus(orderIds, "N", true);
                    }
                    if (!AndroidAppUtil.isBlank(orderDetailIds)) {
                        LocalOrderDetailService orderDetailService = new LocalOrderDetailService(context);
                        orderDetailService.updateKitchenPrintSyncStatusAsDone(orderDetailIds, "");
                    }
                }
            }
        } catch (Throwable thr) {
            AppLoggingUtility.logError(context, "syncPrintStatusToServer4ExternalOrder: " + thr.getMessage());
        }
    }

    /**
     * Downloads today's external orders into the response passed in, or into a new one when null.
     * Each "~"-separated entry uses its own field layout. Existing records are always rewritten;
     * unlike the regular download, local unsynced changes are not checked. New orders get up to
     * three detail attempts. Errors are caught, and the merged list is returned sorted.
     */
    public OrderListSyncResponse getExternalOrderDataListFromServer(OrderListSyncResponse responseVO, long lastExternalOrdTime) {
        try {
             if (responseVO == null)
                responseVO = new OrderListSyncResponse();

            if(!FeatureUtil.isShowExternalOrder(context))
                  return responseVO;

            AppStateData appState = RestoAppCache.getAppState(context);
            Map<String, String> request = createRequestObject(RestoAppCache.getAppConfig(context));
            request.put("restaurantId", String.valueOf(appState.getSelectedRestoId()));
            request.put("fromDate", String.valueOf(DateUtil.getTodaysStartTime(context)));
            request.put("toDate", String.valueOf(DateUtil.getTodaysEndTime(context)));
            request.put("lastOrderTimeFromUI", String.valueOf(lastExternalOrdTime));
            request.put("lastExtOrderIdFromApp", String.valueOf(LastOrderSyncTimeCache.getLastExtOrderIdFromApp(context)));

            ResponseVO resVO = processServerRequestInSyncMode(request, "a1040", "s2583");
            TableVO table = resVO.getTable();
            RowVO row = null;
            if (!table.isEmpty())
                row = table.getRow(0);
            if (row == null)
                return responseVO;
            responseVO.setHasExtOrdChanges("Y".equalsIgnoreCase(row.get("status")));
            row.remove("status");

            responseVO.setLastExtOrderTime(AppUtil.parseLong(row.get("lastOrderTime")));
            LastOrderSyncTimeCache.setLastExternalOrderTime(context, responseVO.getLastExtOrderTime());

            row.remove("lastOrderTime");
            LastOrderSyncTimeCache.setLastExtOrderIdFromApp(context, AppUtil.parseInt(row.get("lastExtOrderId")));
            row.remove("lastExtOrderId");
            int orderId = 0;
            OrderData orderData;
            RemoteOrderDetailService extOrderDetailService = new RemoteOrderDetailService(context);
            LocalOrderDetailService localOrderDetailService = new LocalOrderDetailService(context);

            // Only switches the notify flag on, so a true value from the regular download is never
            // reset here.
            if (!responseVO.isNotifyToAllDevices())
                responseVO.setNotifyToAllDevices(!row.isEmpty());
            Iterator it = row.keySet().iterator();
            LocalDeviceAuditService auditService = new LocalDeviceAuditService(context);
            LocalOrderService localOrdService = new LocalOrderService(context);
            while (it.hasNext()) {
                String objProp = it.next().toString();
                String[] objProps = row.get(objProp).split("~");

                try {
                    orderId = AppUtil.getIntValAtIndex(objProps, 0);
                    // The true argument restricts the lookup to external records, which share the
                    // server-id lookup with regular orders.
                    OrderData existingOrderData = localOrdService.getOrderData4ServerOrderId(orderId, true);
                    if (existingOrderData != null) {
                        orderData = existingOrderData.cloneObj(context);
                    } else {
                        orderData = new OrderData();
                    }

                    orderData.setOrderId(AndroidAppUtil.getIntValueAtIndex(objProps, 0));
                    orderData.setRestaurantId(AndroidAppUtil.getIntValueAtIndex(objProps, 1));
                    orderData.setExtDisplayOrderId(AndroidAppUtil.getValueAtIndex(objProps, 2));
                    orderData.setOrderSource(AndroidAppUtil.getValueAtIndex(objProps, 3));
                    orderData.setCustomerName(AndroidAppUtil.getValueAtIndex(objProps, 4));
                    // A customer name of "-" only blanks the first name; the stored name stays
                    // "-".
                    if ("-".equalsIgnoreCase(orderData.getCustomerName()))
                       orderData.setCustomerFName("");
                    orderData.setPhoneNumber(AndroidAppUtil.getValueAtIndex(objProps, 5));
                    orderData.setOrderStatus(AndroidAppUtil.getValueAtIndex(objProps, 6));
                    orderData.setOrderTime(AndroidAppUtil.getLongValueAtIndex(objProps, 7));
                    orderData.setExpDeliveryTime(AndroidAppUtil.getLongValueAtIndex(objProps, 8));
                    orderData.setTotalAmount(AndroidAppUtil.getFloatValueAtIndex(objProps, 9));
                    orderData.setTipAmount(AndroidAppUtil.getFloatValueAtIndex(objProps, 10));
                    orderData.setTaxAmount(AndroidAppUtil.getFloatValueAtIndex(objProps, 11));
                    orderData.setTotalAmountPaid(AndroidAppUtil.getFloatValueAtIndex(objProps, 12));
                    orderData.setDiscountAmt(AndroidAppUtil.getFloatValueAtIndex(objProps, 13));
                    orderData.setDeliveryCharges(AndroidAppUtil.getFloatValueAtIndex(objProps, 14));
                    orderData.setLastOrderTime(AndroidAppUtil.getLongValueAtIndex(objProps, 15));

                    orderData.setComments(AndroidAppUtil.getValueAtIndex(objProps, 16));
                    orderData.setOrderType(AndroidAppUtil.getValueAtIndex(objProps, 18));
                    orderData.setDeliveryType(AndroidAppUtil.getValueAtIndex(objProps, 19));
                    orderData.setPaymentStatus(AndroidAppUtil.getValueAtIndex(objProps, 20));
                    // External orders are always stored with no waiter id and an empty object
                    // type, which is what closeOrder and syncOrderWithServer use to recognise
                    // them.
                    orderData.setIsExternalOrder("Y");
                    orderData.setOrderObjId(0);
                    orderData.setOrderNotificationStatus(AndroidAppUtil.getValueAtIndex(objProps, 21));
                    orderData.setPrintReceiptStatus(AndroidAppUtil.getValueAtIndex(objProps, 22));
                    orderData.setDeliveryTypeDesc(AndroidAppUtil.getValueAtIndex(objProps, 23));
                    orderData.setEmailId(AndroidAppUtil.getValueAtIndex(objProps, 24));
                    orderData.setExpPickupTime(AndroidAppUtil.getLongValueAtIndex(objProps, 25));
                    // Field 26 holding ASAP in any case gives flag Y; anything else, including
                    // blank, gives N.
                    if("ASAP".equalsIgnoreCase(AndroidAppUtil.getValueAtIndex(objProps, 26)))
                        orderData.setAsapFlag("Y");
                    else
                        orderData.setAsapFlag("N");

                    String customerAddress = AndroidAppUtil.getValueAtIndex(objProps, 27);
                    orderData.setDeliveryAddressDesc(customerAddress);
                    orderData.setDelAddressInstructions(AndroidAppUtil.getValueAtIndex(objProps, 28));
                    orderData.setCouponCode(AndroidAppUtil.getValueAtIndex(objProps, 29));
                    orderData.setOrdUID(AndroidAppUtil.getValueAtIndex(objProps, 30));
                    orderData.setOrderObjType("");
                    orderData.setPhoneCode(AndroidAppUtil.getValueAtIndex(objProps, 31));
                    orderData.setCreatedBy(AppUtil.getIntValAtIndex(objProps, 32));
                    orderData.setUpdatedBy(AppUtil.getIntValAtIndex(objProps,33));
                    orderData.setLoyaltiAmtApplied(AppUtil.getFloatValAtIndex(objProps, 34));
                    orderData.setCustServiceCharge(AppUtil.getFloatValAtIndex(objProps, 35));
                    orderData.setCardConvCharges(AppUtil.getFloatValAtIndex(objProps, 36));
                    // Missing UIDs are generated with prefix "e", so they differ from regular
                    // downloads, which use "o".
                    if (AppUtil.isBlankCheckNullStr(orderData.getOrdUID()))
                        orderData.setOrdUID(UIDGenerator.generateUIDAfterDownload(context, "e"));
                    if ("NR".equalsIgnoreCase(orderData.getOrderNotificationStatus())) {
                        orderData.setOrderNotificationStatus("RC");
                        orderData.setSyncFlagOrderNotifStatus("Y");
                        orderData.setOrderNotifStatusUpdateTime(new Date().getTime());
                    }

                    if (existingOrderData != null) {
                        DatabaseManager.getInstance(context).getOrderDBHandler().updateOrderRecord(orderData);

                        ArrayList<OrderDetailData> orderDetailDataArrayList = null;
                        // Detail rows are fetched only when none are stored. A null list makes the
                        // detail broadcast below do nothing.
                        if (!localOrderDetailService.isOrderDetailsExits(existingOrderData.getOrdUID(), 0))
                            orderDetailDataArrayList = extOrderDetailService.getExtOrderDetailList_sync(orderData.getOrderId(), orderData.getOrdUID());
                        sendOrderDownloadChangesToAllDevices(orderData.getOrdUID(), orderData);
                        sendOrderDetailChangesToAllDevices(orderData.getOrdUID(), orderDetailDataArrayList, false);
                    } else {
                        int localDbId = DatabaseManager.getInstance(context).getOrderDBHandler().createOrderRecord(orderData, false);
                        orderData.setLocalDbId(localDbId);

                        int downloadOrderDetailAttempts = 0;
                        ArrayList<OrderDetailData> orderDetailDataArrayList = null;
                        boolean orderDownloadSuccess;
                        // Unlike the regular download, success here means the call did not throw,
                        // even if it returned no rows. A failed attempt deletes partial rows;
                        // after the third attempt the loop stops.
                        do {
                            try {
                                orderDetailDataArrayList = extOrderDetailService.getExtOrderDetailList_sync(orderData.getOrderId(), orderData.getOrdUID());
                                orderDownloadSuccess = true;
                            } catch (Exception e) {
                                localOrderDetailService.deleteOrderDetails4Order(orderData.getOrdUID());
                                Timber.e(e);
                                orderDownloadSuccess = false;
                            }
                            if (orderDownloadSuccess == false && downloadOrderDetailAttempts == 2) {
                                orderDownloadSuccess = true;
                            }
                            downloadOrderDetailAttempts++;
                        } while (orderDownloadSuccess == false);
                        // Records the server id of the newest order that was newly created.
                        responseVO.setLastExternalOrderId(orderData.getOrderId());
                        sendOrderDownloadChangesToAllDevices(orderData.getOrdUID(), orderData);
                        sendOrderDetailChangesToAllDevices(orderData.getOrdUID(), orderDetailDataArrayList, false);
                        if(RestoAppCache.getAppState(context).getLastPollingSerRunningTime() > 0)
                            auditService.createOrderLogs(orderData.getOrderId(), "Order " + orderData.getExtDisplayOrderId() + " downloaded","P");
                        else
                            auditService.createDebugOrderLogs(orderData.getOrderId(), "Order " + orderData.getExtDisplayOrderId() + " downloaded");
                    }

                    responseVO.addOrder(orderData);
                } catch (Throwable thr) {
                    Timber.e(thr, "ordId:%s" , orderId);
                }
            }
            // The whole list is sorted, including orders added earlier by the regular download
            // when the same response object was passed in.
            if (responseVO.getOrdList() != null) {
                Collections.sort(responseVO.getOrdList(), (o1, o2) -> {
                    Date date1 = new Date(o1.getOrderTime());
                    Date date2 = new Date(o2.getOrderTime());
                    return date1.compareTo(date2);
                });
            }
        } catch (Throwable thr) {
            Timber.e(thr);
        }
        return responseVO;
    }

    /**
     * Pushes pending status changes for external detail rows as a JSON map keyed by detail id. On
     * "Y" the keys are comma-joined and those rows' status flags are set to N. Example: keys 11
     * and 12 give "11,12".
     */
    public void syncExternalOrderDetailStatusToServer() {
        try {
            if(!FeatureUtil.isShowExternalOrder(context))
                return;

            JSONObject orderDetailStsJson = DatabaseManager.getInstance(context).getOrderDetailDBHandler().
                    getUnSyncedOddStatusToSync(true, null);

            if (orderDetailStsJson == null)
                return;
            Map<String, String> request = createRequestObject(RestoAppCache.getAppConfig(context));
            request.put("jsonOdStsMap", orderDetailStsJson.toString());

            ResponseVO responseVO = processServerRequestInSyncMode(request, "a1034", "s2597");
            TableVO table = responseVO.getTable();
            RowVO row = null;
            if (!table.isEmpty()) {
                row = table.getRow(0);
                if (row != null && "Y".equals(row.get("status"))) {
                    String seperator = "", orderDetailIds = "";
                    StringBuilder builder = new StringBuilder();
                    Iterator<String> iterator = orderDetailStsJson.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        builder.append(seperator);
                        builder.append(key);
                        seperator = ",";
                    }

                    orderDetailIds = builder.toString();
                    if (AppUtil.isNotBlank(orderDetailIds)) {
                        DatabaseManager.getInstance(context).getOrderDetailDBHandler().
                                updateOrderDetailStatusSyncStatusOrderDetailIds(orderDetailIds, "N", true);
                    }
                }
            }
        } catch (Throwable thr) {
            AppLoggingUtility.logError(context, "syncExternalOrderDetailStatusToServer: " + thr.getMessage());
        }
    }

    /**
     * Pushes an external order's status, cancel comment and source. On "Y" the online-order sync
     * flag is cleared; otherwise it stays set. Unlike syncOnlineOrdersForOrderStatus, no payments
     * are attached.
     */
    public void syncExternalOnlineOrdersForOrderStatus(OrderData orderData) throws ApplicationException {
        Map<String, String> request = createRequestObject(RestoAppCache.getAppConfig(context));

        request.put("extOrderId", String.valueOf(orderData.getOrderId()));
        request.put("orderStatus", orderData.getOrderStatus());
        request.put("orderCancelComment", orderData.getOrderCancelComments());
        request.put("source", orderData.getOrderSource());
        request.put("masterFacId", String.valueOf(RestoAppCache.getAppConfig(context).getMasterFacilityId()));

        ResponseVO responseVO = processServerRequestInSyncMode(request, "a1034", "s1299");
        TableVO table = responseVO.getTable();
        String status = "";
        if (!table.isEmpty()) {
            RowVO row = table.getRow(0);
            status = row.get("status");
        }
        if ("Y".equalsIgnoreCase(status)) {
            DatabaseManager.getInstance(context).getOrderDBHandler().updateSyncStatus4OnlineOrderAsSynced(orderData.getOrdUID());
        }
    }

    /**
     * Notification-status push for external orders, gated by the feature flag. Unlike the regular
     * version, it has no check for orderId 0. Each order's failure is logged with its id, and the
     * loop goes on to the next.
     */
    public void syncExternalOrderNotifStatus2Server() {
        try {
            if(!FeatureUtil.isShowExternalOrder(context))
                return;
            ArrayList<OrderData> orderDataList = DatabaseManager.getInstance(context).getOrderDBHandler().getExternalOrderList4NotifStatusSync();
            if (orderDataList == null)
                return;
            Map<String, String> request = createRequestObject(RestoAppCache.getAppConfig(context));
            OrderDBHandler orderDBHandler = DatabaseManager.getInstance(context).getOrderDBHandler();
            for (OrderData orderObj : orderDataList) {
                try {
                    request.put("extOrderId", String.valueOf(orderObj.getOrderId()));
                    request.put("orderNotifStatus", orderObj.getOrderNotificationStatus());
                    ResponseVO responseVO = processServerRequestInSyncMode(request, "a1040", "s2593");
                    RowVO rowVO = null;
                    if (responseVO != null && responseVO.getTable() != null && responseVO.getTable().size() > 0) {
                        rowVO = responseVO.getTable().get(0);
                    }
                    if (rowVO != null && "Y".equalsIgnoreCase(rowVO.get("status"))) {
                        if (orderDBHandler.getOrderNotifUpdatedTime(orderObj.getOrdUID()) <=
                                orderObj.getOrderNotifStatusUpdateTime())
                            orderDBHandler.markSyncFlagOrderNotifStatusAsDone(orderObj.getOrdUID());
                    }
                } catch (Throwable thr) {
                   AppLoggingUtility.logError(context, "syncExternalOrderNotifStatus2Server: extOrdId: " + orderObj.getOrderId() + ", Msg:" + thr.getMessage());
                }
            }
        } catch (Throwable thr) {
            AppLoggingUtility.logError(context, "syncExternalOrderNotifStatus2Server: " + thr.getMessage());
        }
    }

    /**
     * Sends a full order snapshot to other devices as Gson JSON in ordData, along with the last
     * polling time. A null orderData is loaded from the database by UID first. Only JSONException
     * and ApplicationException are caught; anything else reaches the caller.
     */
    public void sendOrderDownloadChangesToAllDevices(String ordUID, OrderData orderData) {
        try {
            if(orderData == null )
                orderData = DatabaseManager.getInstance(context).getOrderDBHandler().getOrderData(ordUID);

            JSONObject jsonObject = createJsonRequestObject(RestoAppCache.getAppConfig(context));
            jsonObject.put("ordUID", orderData.getOrdUID());
            Gson gson = new Gson();
            String ordJson = gson.toJson(orderData);
            jsonObject.put("ordData", ordJson);
            jsonObject.put("lastOrdSyncRunningTime", RestoAppCache.getAppState(context).getLastPollingSerRunningTime());
            SyncServerMessageProcessor.getInstance(context).syncMessageToAllDevices(jsonObject, "a6001", "s6008");
        } catch (JSONException e) {
            AppLoggingUtility.logError(context, e, " sendOrderDownloadChangesToAllDevices: " + e.getLocalizedMessage());
        } catch (ApplicationException e) {
            AppLoggingUtility.logError(context, e, " sendOrderDownloadChangesToAllDevices: " + e.getLocalizedMessage());
        }
    }

    /**
     * Sends one message per detail row, with the recalculate-totals flag. A null list sends
     * nothing. The catch wraps the whole loop, so one failure stops the remaining messages.
     */
    public void sendOrderDetailChangesToAllDevices(String ordUID, ArrayList<OrderDetailData> ordList, boolean recalculateTotal) {
        try {
            if(ordList != null ) {
                for (OrderDetailData data : ordList) {
                    JSONObject jsonObject = createJsonRequestObject(RestoAppCache.getAppConfig(context));
                    jsonObject.put("ordUID", ordUID);
                    Gson gson = new Gson();
                    String ordDetailjson = gson.toJson(data);
                    jsonObject.put("ordDetailData", ordDetailjson);
                    jsonObject.put("recalcTotals", recalculateTotal);
                    SyncServerMessageProcessor.getInstance(context).syncMessageToAllDevices(jsonObject, "a6001", "s6009");
                }
            }
        } catch (Throwable thr) {
            AppLoggingUtility.logError(context, thr, " sendOrderDetailChangesToAllDevices: " + thr.getLocalizedMessage());
        }
    }


    /**
     * Pushes pending status changes for regular detail rows, keyed by detail id, and for
     * special-menu lines, keyed by line id. Both can be limited to a UID set. A missing map is
     * sent as null. On "Y" each present map's keys are comma-joined and their flags set to N; for
     * example, keys 7 and 9 give "7,9".
     */
    public void syncOrderDetailStatusToServer(Set<String> orderUIDSet) {
        try {
            String orderDetailIds = "";
            JSONObject normalOrderJsonStatus = null;
            JSONObject splMenuJsonStatus = null;
            if(orderUIDSet != null){
                String orduids = toQuotedSqlList(orderUIDSet);
                normalOrderJsonStatus = DatabaseManager.getInstance(context).getOrderDetailDBHandler().getUnSyncedOddStatusToSync(false, orduids);
                splMenuJsonStatus = DatabaseManager.getInstance(context).getOrderDetailDBHandler().getUnSyncedOddStatusToSync4SpecialMenu(orduids);
            } else {
                normalOrderJsonStatus = DatabaseManager.getInstance(context).getOrderDetailDBHandler().getUnSyncedOddStatusToSync(false, null);
                splMenuJsonStatus = DatabaseManager.getInstance(context).getOrderDetailDBHandler().getUnSyncedOddStatusToSync4SpecialMenu(null);
            }

            // Returns only when both maps are null; one non-null map is enough to send.
            if(normalOrderJsonStatus == null && splMenuJsonStatus == null)
                return;
            Map<String, String> request = createRequestObject(RestoAppCache.getAppConfig(context));

            request.put("jsonOdStsMap", normalOrderJsonStatus != null ? normalOrderJsonStatus.toString() : null);
            request.put("jsonOdLineStsMap", (splMenuJsonStatus != null) ? splMenuJsonStatus.toString() : null);

            ResponseVO responseVO = processServerRequestInSyncMode(request, "a1034", "s1198");
            TableVO table = responseVO.getTable();
            RowVO row = null;
            if (!table.isEmpty()) {
                row = table.getRow(0);
                if (row != null && "Y".equals(row.get("status"))) {
                    StringBuilder builder = null, lineIdsBuilder = null;
                    String seperator = "", lineIdSeparator = "", orderDetailLineIds = "";
                    if (normalOrderJsonStatus != null) {
                        builder = new StringBuilder();
                        Iterator<String> iterator = normalOrderJsonStatus.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            builder.append(seperator);
                            builder.append(key);
                            seperator = ",";
                        }
                    }
                    if (splMenuJsonStatus != null) {
                        lineIdsBuilder = new StringBuilder();
                        Iterator<String> lineIdIterator = splMenuJsonStatus.keys();
                        while (lineIdIterator.hasNext()) {
                            String key = lineIdIterator.next();
                            lineIdsBuilder.append(lineIdSeparator);
                            lineIdsBuilder.append(key);
                            lineIdSeparator = ",";
                        }
                    }

                    if(builder != null && AppUtil.isNotBlank(builder.toString())) {
                        orderDetailIds = builder.toString();
                        DatabaseManager.getInstance(context).getOrderDetailDBHandler().
                                updateOrderDetailStatusSyncStatusOrderDetailIds(orderDetailIds, "N", false);
                    }
                    if(lineIdsBuilder != null && AppUtil.isNotBlank(lineIdsBuilder.toString())) {
                        orderDetailLineIds = lineIdsBuilder.toString();
                        DatabaseManager.getInstance(context).getOrderDetailDBHandler().
                                updateOrderDetailStatusSyncStatusOrderDetailLineIds(orderDetailLineIds, "N", false);
                    }
                }
            }
        } catch (Throwable thr) {
            AppLoggingUtility.logError(context, "syncOrderDetailStatusToServer: " + thr.getMessage());
        }
    }

    /**
     * Closes the business day on the server. If orders for the date still need syncing, an
     * internet connection is required (ValidationException otherwise) and a full cloud sync is
     * run. If any order is still pending afterwards, an ApplicationException is thrown with the
     * sync error, or a default message when it is blank. Returns true only when the JSON reply
     * status is "Y".
     */
    public boolean markDayClose(int businessObjectId, String businessObjectType, String checkOrderSync,
                                long businessDate, long businessTimeFrom, long businessTimeTo) throws ValidationException, ApplicationException {
        boolean isDayClosed = false;
        boolean isOrdPendingSync = checkUnsyncedOrderExists(new Date(businessDate));
        if (isOrdPendingSync) {
            if (!AndroidAppUtil.isInternetAvailable(context))
                throw new ValidationException("Some orders are not synced to cloud. Please turn on Internet connection to sync orders with cloud.");

            LocalAppService localAppService = new LocalAppService(context);
            // The running time is set while the forced sync runs and reset to 0 once it returns.
            localAppService.setSyncServiceRunningTime(new Date().getTime());
            CloudOrderSyncService orderSyncService = new CloudOrderSyncService(context);
            OrderListSyncResponse syncResponse = orderSyncService.syncOrdersWithCloud(true);
            localAppService.setSyncServiceRunningTime(0L);
            if (syncResponse.isOrderPending4Sync()) {
                String ordErrMsg = AppUtil.isBlankCheckNullStr(syncResponse.getErrorMsg()) ?
                        "Due to some technical reason order not getting synced to cloud. Please contact to iMenu4u Team." : syncResponse.getErrorMsg();
                throw new ApplicationException(ordErrMsg);
            }
        }

        Map<String, String> request = createRequestObject(RestoAppCache.getAppConfig(context));
        request.put("userObjectId", String.valueOf(businessObjectId));
        request.put("userObjectType", businessObjectType);
        request.put("checkOrderSync", checkOrderSync);
        request.put("businessDate", String.valueOf(businessDate));
        request.put("fromDate", String.valueOf(businessTimeFrom));
        request.put("toDate", String.valueOf(businessTimeTo));

        ResponseVO responseVO = processServerRequestInSyncMode_Json(request, "a1034", "s2350");
        JSONObject jsonObject = null;
        if (responseVO != null)
            jsonObject = responseVO.getJsonResponse();
        if (jsonObject != null && "Y".equalsIgnoreCase(jsonObject.optString("status"))) {
            isDayClosed = true;
        }
        return isDayClosed;
    }

    /**
     * Reports whether any order in the business date's start-to-end window still has data to
     * upload. An order counts when its order or closed-order sync flag is Y, or when detail rows
     * are pending. In that last case its sync flag is turned on and audited, so the forced sync
     * picks it up. Errors are logged and the result found so far is returned.
     */
    private boolean checkUnsyncedOrderExists(Date businessDate) {
        boolean isOrderPending = false;
        try {
            ArrayList<OrderData> orderDataList = DatabaseManager.getInstance(context).getOrderDBHandler().
                    getOrderList4DayCloseSync(DateUtil.getStartTimeOfDate(context, businessDate), DateUtil.getEndTimeOfDate(context, businessDate));

            if (orderDataList.size() <= 0)
                return false;

            StringBuilder sb_ord = new StringBuilder();

            for (OrderData orderData : orderDataList) {
                // An order already flagged is counted and skipped, so the detail check runs only
                // for orders whose flags look clear.
                if ("Y".equalsIgnoreCase(orderData.getSyncFlagOrder()) ||
                        "Y".equalsIgnoreCase(orderData.getSyncFlagClosedOrder())) {
                    isOrderPending = true;
                    continue;
                }
                // The loop goes on after the first pending order, so every order with pending
                // details is flagged before the forced sync runs.
                int listCount = DatabaseManager.getInstance(context).getOrderDetailDBHandler().getOrderDetailList4SyncProcess(orderData.getOrdUID()).size();
                if (listCount > 0) {
                    isOrderPending = true;
                    DatabaseManager.getInstance(context).getOrderDBHandler().setSyncFlagON(orderData.getOrdUID());
                    new LocalDeviceAuditService(context).createDeviceAuditEntry("Day Close: Order " + orderData.getDisplayOrderId()
                            + ":- There are few order details which not synced to cloud. Order Sync flag ON for this order."
                            , "Z", orderData.getOrderId(),
                            "J");

                }
            }
            if (AppUtil.isNotBlank(sb_ord.toString())) {
                new LocalDeviceAuditService(context).createDeviceAuditEntry("Day Close: Clear locked Order Map:  " +
                                sb_ord.toString(), "Z", 0,
                        "J");
            }
        } catch (Throwable thr) {
            AppLoggingUtility.logError(context, thr, CLASS_ID + "  checkUnsynedOrderExists:-  ");
        }
        return isOrderPending;
    }

}
