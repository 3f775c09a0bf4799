/*
 * Carries one order as a mutable bean. It holds customer and contact details, delivery address
 * references, money amounts, card and payment data, coupon and loyalty values, status and sync
 * flags, and a set of long time values. Fields start at 0, 0.0f or null until a caller sets them.
 * No method derives one field from another, so totals, taxes and discounts stay consistent only if
 * callers set them together. The only logic is the external-order check, which picks the display
 * id to show, and a clone method that copies every field into a new instance.
 */
package com.elvania.imenu4u.pos.commonapp.vo;

import android.content.Context;

/**
 * Cloneable is what lets Object.clone inside cloneObj succeed; without it super.clone throws
 * CloneNotSupportedException, which cloneObj turns into an IllegalStateException.
 */
public class OrderData implements Cloneable {
    /**
     * This amount and the other money floats such as discountAmt, deliveryCharges, taxAmount and
     * totalAmount are independent. Setting one changes no other, so a caller that edits a discount
     * is left to update the totals itself.
     */
    private float adhocDiscount;
    private String adhocDiscountNote;
    /**
     * amountPaid has a getter and a setter, while totalAmountPaid further down has only a setter.
     * The two are stored separately and never copied into each other here.
     */
    private float amountPaid;
    /**
     * Has a setter only; the value is stored as given and not read by any method in this class.
     */
    private String androidOrIosPayDesc;
    /**
     * couponCode has a getter and a setter. appliedGcCode, couponPublisher and nonMonetoryCoupon
     * have setters only. appliedCouponId is an int that stays 0 until set, and nothing here checks
     * it against couponCode.
     */
    private int appliedCouponId;
    private String appliedGcCode;
    private String asapFlag;
    private float cardConvCharges;
    /**
     * cardNumber and cardType have a getter and a setter each. cvc, expMonth and expYear have only
     * getters, so within this class those three can be read but not set by callers.
     */
    private String cardNumber;
    private String cardType;
    private String cateringBuffetOrderFlag;
    private String celeberationType;
    /**
     * cgstAmount, sgstAmount, serviceTaxAmount and taxAmount are each stored on their own; the
     * class adds none of them into taxAmount or totalAmount.
     */
    private float cgstAmount;
    private String comments;
    private String couponCode;
    private String couponPublisher;
    /**
     * createdBy and updatedBy are int ids that are 0 when unset. They sit alongside the long
     * updatedTime, and the class stamps none of them by itself on change.
     */
    private int createdBy;
    private float creditApplied;
    private float custServiceCharge;
    /**
     * customerFName, customerLName and customerName are separate fields. customerName is not built
     * from the first and last names, and customerLName has a getter but no setter.
     */
    private String customerFName;
    private int customerId;
    private String customerLName;
    private String customerName;
    private String cvc;
    /**
     * delAddrUID and deliveryAddressServerId are two separate references to the delivery address;
     * setting one does not set or clear the other.
     */
    private String delAddrUID;
    private String delAddressInstructions;
    private String deliveryAddressDesc;
    private int deliveryAddressServerId;
    /**
     * Has a setter only, like orderCancelComments' neighbour deliveryStatus. The cancel reason is
     * stored apart from orderCancelComments, which has both a getter and a setter.
     */
    private String deliveryCancelReason;
    private String deliveryChargeNotes;
    private float deliveryCharges;
    private String deliveryDoneBy;
    private String deliveryStatus;
    private String deliveryType;
    private String deliveryTypeDesc;
    private int dineInNumberofGuest;
    private float discountAmt;
    /**
     * An int that defaults to 0, so a non-external order that was never given one displays as "0"
     * through getDisplayOrderIdToShow.
     */
    private int displayOrderId;
    private String emailId;
    private String estimateOrderFlag;
    /**
     * expDeliveryTime, expPickupTime, orderTime, orderClosedTime, reservationTime, lastOrderTime,
     * orderNotifStatusUpdateTime, updatedAtCloud and updatedTime are all longs that read 0 until a
     * caller sets them.
     */
    private long expDeliveryTime;
    private String expMonth;
    private long expPickupTime;
    private String expYear;
    /**
     * Returned by getDisplayOrderIdToShow only when isExternalOrder() is true; if it was never
     * set, that method returns null for an external order.
     */
    private String extDisplayOrderId;
    private String favouriteOrder;
    private String favouriteOrderTag;
    private String frCode;
    private String frComment;
    /**
     * A long id kept apart from the String ordUID and the int ids below; nothing here keeps them
     * in step.
     */
    private long globalOrdUniqueId;
    private float gratuityAmt;
    private String isGratuityManuallyEdited;
    private String isPosOrderUpdated;
    private String isPosWebOrder;
    private long lastOrderTime;
    /**
     * localDbId, orderId and orderObjId are three separate int ids, each 0 until set, and none of
     * them is derived from the others.
     */
    private int localDbId;
    private String locationBasedDelivery;
    private float loyaltiAmtApplied;
    private int loyaltyPointConsumed;
    private String nonMonetoryCoupon;
    /**
     * ordUID, parentOrdUID and parentServerOrderId are each set on their own. A clone shares the
     * same String references, which is harmless because String is immutable.
     */
    private String ordUID;
    private String orderCancelComments;
    private long orderClosedTime;
    private int orderId;
    private long orderNotifStatusUpdateTime;
    private String orderNotificationStatus;
    private int orderObjId;
    private String orderObjType;
    private String orderSource;
    /**
     * Has a getter but no setter, so callers of this class only read it; it stays 0 until the
     * field is filled.
     */
    private int orderSplitCount;
    /**
     * orderStatus and orderStatusDesc are set separately, as are paymentStatus with
     * paymentStatusDesc and deliveryType with deliveryTypeDesc. Changing a status does not update
     * its description.
     */
    private String orderStatus;
    private String orderStatusDesc;
    private String orderSyncFailedStatus;
    private long orderTime;
    private String orderType;
    private String parentOrdUID;
    private int parentServerOrderId;
    private String paymentComment;
    private String paymentPendingFlag;
    private String paymentStatus;
    private String paymentStatusDesc;
    /**
     * paymentTransactionNo and paymentComment have setters only. pmtAdditionalInfo and
     * pmtSettlementType have both a getter and a setter.
     */
    private String paymentTransactionNo;
    private String personType;
    private String phoneCode;
    private String phoneNumber;
    private String pmtAdditionalInfo;
    private String pmtSettlementType;
    /**
     * pricePerPerson and dineInNumberofGuest are never multiplied here; any per-guest total is
     * worked out by the caller.
     */
    private float pricePerPerson;
    private String printReceiptStatus;
    private String receiptEmail;
    /**
     * refundAmt, refundComments and refundTransactionNo have setters only. refundStatus is the one
     * refund field that can also be read back.
     */
    private float refundAmt;
    private String refundComments;
    private String refundStatus;
    private String refundTransactionNo;
    private long reservationTime;
    private String restName;
    private int restaurantId;
    private int restaurantTableId;
    /**
     * sendEmail, sendOrderConfirmEmailFlag, sendOrderConfirmSMSFlag, sendSms and sendSmsStatus
     * have getters only. They are returned as stored strings, with no parsing of their values.
     */
    private String sendEmail;
    private String sendOrderConfirmEmailFlag;
    private String sendOrderConfirmSMSFlag;
    private String sendSms;
    private String sendSmsStatus;
    private float serviceTaxAmount;
    private float sgstAmount;
    /**
     * syncFlagClosedOrder, syncFlagOnlineOrderStatus, syncFlagOrder and orderSyncFailedStatus have
     * getters only. syncFlagOrderNotifStatus has a setter only. None of these flags is interpreted
     * by this class.
     */
    private String syncFlagClosedOrder;
    private String syncFlagOnlineOrderStatus;
    private String syncFlagOrder;
    private String syncFlagOrderNotifStatus;
    private float taxAmount;
    /**
     * tipAmount and gratuityAmt are separate floats. tipInCash and isGratuityManuallyEdited are
     * String flags with setters only, stored exactly as given.
     */
    private float tipAmount;
    private String tipInCash;
    private String token;
    private float totalAmount;
    private float totalAmountPaid;
    /**
     * Points are ints while loyaltiAmtApplied is a float amount. The class never subtracts
     * loyaltyPointConsumed from this balance, and totalLoyaltyPointsRedemedToday has no setter.
     */
    private int totalLoyaltyPointBal4Customer;
    private int totalLoyaltyPointsRedemedToday;
    private float underValueDeliveryCharge;
    private long updatedAtCloud;
    private int updatedBy;
    private long updatedTime;
    private String validationStatus;
    /** "Y" for an order of an external ordering channel. */
    private String isExternalOrder;

    public float getAdhocDiscount() { return adhocDiscount; }
    public void setAdhocDiscount(float adhocDiscount) { this.adhocDiscount = adhocDiscount; }
    public String getAdhocDiscountNote() { return adhocDiscountNote; }
    public void setAdhocDiscountNote(String adhocDiscountNote) { this.adhocDiscountNote = adhocDiscountNote; }
    public float getAmountPaid() { return amountPaid; }
    public void setAmountPaid(float amountPaid) { this.amountPaid = amountPaid; }
    public void setAndroidOrIosPayDesc(String androidOrIosPayDesc) { this.androidOrIosPayDesc = androidOrIosPayDesc; }
    public int getAppliedCouponId() { return appliedCouponId; }
    public void setAppliedCouponId(int appliedCouponId) { this.appliedCouponId = appliedCouponId; }
    public void setAppliedGcCode(String appliedGcCode) { this.appliedGcCode = appliedGcCode; }
    public String getAsapFlag() { return asapFlag; }
    public void setAsapFlag(String asapFlag) { this.asapFlag = asapFlag; }
    public float getCardConvCharges() { return cardConvCharges; }
    public void setCardConvCharges(float cardConvCharges) { this.cardConvCharges = cardConvCharges; }
    public String getCardNumber() { return cardNumber; }
    public void setCardNumber(String cardNumber) { this.cardNumber = cardNumber; }
    public String getCardType() { return cardType; }
    public void setCardType(String cardType) { this.cardType = cardType; }
    public String getCateringBuffetOrderFlag() { return cateringBuffetOrderFlag; }
    public void setCateringBuffetOrderFlag(String cateringBuffetOrderFlag) { this.cateringBuffetOrderFlag = cateringBuffetOrderFlag; }
    public String getCeleberationType() { return celeberationType; }
    public float getCgstAmount() { return cgstAmount; }
    public void setCgstAmount(float cgstAmount) { this.cgstAmount = cgstAmount; }
    public String getComments() { return comments; }
    public void setComments(String comments) { this.comments = comments; }
    public String getCouponCode() { return couponCode; }
    public void setCouponCode(String couponCode) { this.couponCode = couponCode; }
    public void setCouponPublisher(String couponPublisher) { this.couponPublisher = couponPublisher; }
    public int getCreatedBy() { return createdBy; }
    public void setCreatedBy(int createdBy) { this.createdBy = createdBy; }
    public void setCreditApplied(float creditApplied) { this.creditApplied = creditApplied; }
    public void setCustServiceCharge(float custServiceCharge) { this.custServiceCharge = custServiceCharge; }
    public String getCustomerFName() { return customerFName; }
    public void setCustomerFName(String customerFName) { this.customerFName = customerFName; }
    public int getCustomerId() { return customerId; }
    public void setCustomerId(int customerId) { this.customerId = customerId; }
    public String getCustomerLName() { return customerLName; }
    public String getCustomerName() { return customerName; }
    public void setCustomerName(String customerName) { this.customerName = customerName; }
    public String getCvc() { return cvc; }
    public String getDelAddrUID() { return delAddrUID; }
    public void setDelAddrUID(String delAddrUID) { this.delAddrUID = delAddrUID; }
    public void setDelAddressInstructions(String delAddressInstructions) { this.delAddressInstructions = delAddressInstructions; }
    public void setDeliveryAddressDesc(String deliveryAddressDesc) { this.deliveryAddressDesc = deliveryAddressDesc; }
    public int getDeliveryAddressServerId() { return deliveryAddressServerId; }
    public void setDeliveryAddressServerId(int deliveryAddressServerId) { this.deliveryAddressServerId = deliveryAddressServerId; }
    public void setDeliveryCancelReason(String deliveryCancelReason) { this.deliveryCancelReason = deliveryCancelReason; }
    public String getDeliveryChargeNotes() { return deliveryChargeNotes; }
    public void setDeliveryChargeNotes(String deliveryChargeNotes) { this.deliveryChargeNotes = deliveryChargeNotes; }
    public float getDeliveryCharges() { return deliveryCharges; }
    public void setDeliveryCharges(float deliveryCharges) { this.deliveryCharges = deliveryCharges; }
    public String getDeliveryDoneBy() { return deliveryDoneBy; }
    public void setDeliveryDoneBy(String deliveryDoneBy) { this.deliveryDoneBy = deliveryDoneBy; }
    public void setDeliveryStatus(String deliveryStatus) { this.deliveryStatus = deliveryStatus; }
    public String getDeliveryType() { return deliveryType; }
    public void setDeliveryType(String deliveryType) { this.deliveryType = deliveryType; }
    public void setDeliveryTypeDesc(String deliveryTypeDesc) { this.deliveryTypeDesc = deliveryTypeDesc; }
    public int getDineInNumberofGuest() { return dineInNumberofGuest; }
    public void setDineInNumberofGuest(int dineInNumberofGuest) { this.dineInNumberofGuest = dineInNumberofGuest; }
    public float getDiscountAmt() { return discountAmt; }
    public void setDiscountAmt(float discountAmt) { this.discountAmt = discountAmt; }
    public int getDisplayOrderId() { return displayOrderId; }
    public void setDisplayOrderId(int displayOrderId) { this.displayOrderId = displayOrderId; }
    public String getEmailId() { return emailId; }
    public void setEmailId(String emailId) { this.emailId = emailId; }
    public String getEstimateOrderFlag() { return estimateOrderFlag; }
    public long getExpDeliveryTime() { return expDeliveryTime; }
    public void setExpDeliveryTime(long expDeliveryTime) { this.expDeliveryTime = expDeliveryTime; }
    public String getExpMonth() { return expMonth; }
    public long getExpPickupTime() { return expPickupTime; }
    public void setExpPickupTime(long expPickupTime) { this.expPickupTime = expPickupTime; }
    public String getExpYear() { return expYear; }
    public String getExtDisplayOrderId() { return extDisplayOrderId; }
    public void setExtDisplayOrderId(String extDisplayOrderId) { this.extDisplayOrderId = extDisplayOrderId; }
    public String getFavouriteOrder() { return favouriteOrder; }
    public String getFavouriteOrderTag() { return favouriteOrderTag; }
    public String getFrCode() { return frCode; }
    public void setFrCode(String frCode) { this.frCode = frCode; }
    public String getFrComment() { return frComment; }
    public void setFrComment(String frComment) { this.frComment = frComment; }
    public long getGlobalOrdUniqueId() { return globalOrdUniqueId; }
    public void setGlobalOrdUniqueId(long globalOrdUniqueId) { this.globalOrdUniqueId = globalOrdUniqueId; }
    public float getGratuityAmt() { return gratuityAmt; }
    public void setGratuityAmt(float gratuityAmt) { this.gratuityAmt = gratuityAmt; }
    public void setIsGratuityManuallyEdited(String isGratuityManuallyEdited) { this.isGratuityManuallyEdited = isGratuityManuallyEdited; }
    public void setIsPosOrderUpdated(String isPosOrderUpdated) { this.isPosOrderUpdated = isPosOrderUpdated; }
    public String getIsPosWebOrder() { return isPosWebOrder; }
    public void setIsPosWebOrder(String isPosWebOrder) { this.isPosWebOrder = isPosWebOrder; }
    public void setLastOrderTime(long lastOrderTime) { this.lastOrderTime = lastOrderTime; }
    public int getLocalDbId() { return localDbId; }
    public void setLocalDbId(int localDbId) { this.localDbId = localDbId; }
    public void setLocationBasedDelivery(String locationBasedDelivery) { this.locationBasedDelivery = locationBasedDelivery; }
    public float getLoyaltiAmtApplied() { return loyaltiAmtApplied; }
    public void setLoyaltiAmtApplied(float loyaltiAmtApplied) { this.loyaltiAmtApplied = loyaltiAmtApplied; }
    public int getLoyaltyPointConsumed() { return loyaltyPointConsumed; }
    public void setLoyaltyPointConsumed(int loyaltyPointConsumed) { this.loyaltyPointConsumed = loyaltyPointConsumed; }
    public void setNonMonetoryCoupon(String nonMonetoryCoupon) { this.nonMonetoryCoupon = nonMonetoryCoupon; }
    public String getOrdUID() { return ordUID; }
    public void setOrdUID(String ordUID) { this.ordUID = ordUID; }
    public String getOrderCancelComments() { return orderCancelComments; }
    public void setOrderCancelComments(String orderCancelComments) { this.orderCancelComments = orderCancelComments; }
    public long getOrderClosedTime() { return orderClosedTime; }
    public void setOrderClosedTime(long orderClosedTime) { this.orderClosedTime = orderClosedTime; }
    public int getOrderId() { return orderId; }
    public void setOrderId(int orderId) { this.orderId = orderId; }
    public long getOrderNotifStatusUpdateTime() { return orderNotifStatusUpdateTime; }
    public void setOrderNotifStatusUpdateTime(long orderNotifStatusUpdateTime) { this.orderNotifStatusUpdateTime = orderNotifStatusUpdateTime; }
    public String getOrderNotificationStatus() { return orderNotificationStatus; }
    public void setOrderNotificationStatus(String orderNotificationStatus) { this.orderNotificationStatus = orderNotificationStatus; }
    public int getOrderObjId() { return orderObjId; }
    public void setOrderObjId(int orderObjId) { this.orderObjId = orderObjId; }
    public String getOrderObjType() { return orderObjType; }
    public void setOrderObjType(String orderObjType) { this.orderObjType = orderObjType; }
    public String getOrderSource() { return orderSource; }
    public void setOrderSource(String orderSource) { this.orderSource = orderSource; }
    public int getOrderSplitCount() { return orderSplitCount; }
    public String getOrderStatus() { return orderStatus; }
    public void setOrderStatus(String orderStatus) { this.orderStatus = orderStatus; }
    public void setOrderStatusDesc(String orderStatusDesc) { this.orderStatusDesc = orderStatusDesc; }
    public String getOrderSyncFailedStatus() { return orderSyncFailedStatus; }
    public long getOrderTime() { return orderTime; }
    public void setOrderTime(long orderTime) { this.orderTime = orderTime; }
    public String getOrderType() { return orderType; }
    public void setOrderType(String orderType) { this.orderType = orderType; }
    public String getParentOrdUID() { return parentOrdUID; }
    public void setParentOrdUID(String parentOrdUID) { this.parentOrdUID = parentOrdUID; }
    public int getParentServerOrderId() { return parentServerOrderId; }
    public void setParentServerOrderId(int parentServerOrderId) { this.parentServerOrderId = parentServerOrderId; }
    public void setPaymentComment(String paymentComment) { this.paymentComment = paymentComment; }
    public String getPaymentPendingFlag() { return paymentPendingFlag; }
    public String getPaymentStatus() { return paymentStatus; }
    public void setPaymentStatus(String paymentStatus) { this.paymentStatus = paymentStatus; }
    public void setPaymentStatusDesc(String paymentStatusDesc) { this.paymentStatusDesc = paymentStatusDesc; }
    public void setPaymentTransactionNo(String paymentTransactionNo) { this.paymentTransactionNo = paymentTransactionNo; }
    public String getPersonType() { return personType; }
    public void setPersonType(String personType) { this.personType = personType; }
    public void setPhoneCode(String phoneCode) { this.phoneCode = phoneCode; }
    public String getPhoneNumber() { return phoneNumber; }
    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
    public String getPmtAdditionalInfo() { return pmtAdditionalInfo; }
    public void setPmtAdditionalInfo(String pmtAdditionalInfo) { this.pmtAdditionalInfo = pmtAdditionalInfo; }
    public String getPmtSettlementType() { return pmtSettlementType; }
    public void setPmtSettlementType(String pmtSettlementType) { this.pmtSettlementType = pmtSettlementType; }
    public float getPricePerPerson() { return pricePerPerson; }
    public void setPricePerPerson(float pricePerPerson) { this.pricePerPerson = pricePerPerson; }
    public void setPrintReceiptStatus(String printReceiptStatus) { this.printReceiptStatus = printReceiptStatus; }
    public String getReceiptEmail() { return receiptEmail; }
    public void setRefundAmt(float refundAmt) { this.refundAmt = refundAmt; }
    public void setRefundComments(String refundComments) { this.refundComments = refundComments; }
    public String getRefundStatus() { return refundStatus; }
    public void setRefundStatus(String refundStatus) { this.refundStatus = refundStatus; }
    public void setRefundTransactionNo(String refundTransactionNo) { this.refundTransactionNo = refundTransactionNo; }
    public long getReservationTime() { return reservationTime; }
    public void setReservationTime(long reservationTime) { this.reservationTime = reservationTime; }
    public void setRestName(String restName) { this.restName = restName; }
    public void setRestaurantId(int restaurantId) { this.restaurantId = restaurantId; }
    public int getRestaurantTableId() { return restaurantTableId; }
    public void setRestaurantTableId(int restaurantTableId) { this.restaurantTableId = restaurantTableId; }
    public String getSendEmail() { return sendEmail; }
    public String getSendOrderConfirmEmailFlag() { return sendOrderConfirmEmailFlag; }
    public String getSendOrderConfirmSMSFlag() { return sendOrderConfirmSMSFlag; }
    public String getSendSms() { return sendSms; }
    public String getSendSmsStatus() { return sendSmsStatus; }
    public float getServiceTaxAmount() { return serviceTaxAmount; }
    public void setServiceTaxAmount(float serviceTaxAmount) { this.serviceTaxAmount = serviceTaxAmount; }
    public float getSgstAmount() { return sgstAmount; }
    public void setSgstAmount(float sgstAmount) { this.sgstAmount = sgstAmount; }
    public String getSyncFlagClosedOrder() { return syncFlagClosedOrder; }
    public String getSyncFlagOnlineOrderStatus() { return syncFlagOnlineOrderStatus; }
    public String getSyncFlagOrder() { return syncFlagOrder; }
    public void setSyncFlagOrderNotifStatus(String syncFlagOrderNotifStatus) { this.syncFlagOrderNotifStatus = syncFlagOrderNotifStatus; }
    public float getTaxAmount() { return taxAmount; }
    public void setTaxAmount(float taxAmount) { this.taxAmount = taxAmount; }
    public float getTipAmount() { return tipAmount; }
    public void setTipAmount(float tipAmount) { this.tipAmount = tipAmount; }
    public void setTipInCash(String tipInCash) { this.tipInCash = tipInCash; }
    public String getToken() { return token; }
    public float getTotalAmount() { return totalAmount; }
    public void setTotalAmount(float totalAmount) { this.totalAmount = totalAmount; }
    public void setTotalAmountPaid(float totalAmountPaid) { this.totalAmountPaid = totalAmountPaid; }
    public int getTotalLoyaltyPointBal4Customer() { return totalLoyaltyPointBal4Customer; }
    public void setTotalLoyaltyPointBal4Customer(int totalLoyaltyPointBal4Customer) { this.totalLoyaltyPointBal4Customer = totalLoyaltyPointBal4Customer; }
    public int getTotalLoyaltyPointsRedemedToday() { return totalLoyaltyPointsRedemedToday; }
    public void setUnderValueDeliveryCharge(float underValueDeliveryCharge) { this.underValueDeliveryCharge = underValueDeliveryCharge; }
    public long getUpdatedAtCloud() { return updatedAtCloud; }
    public void setUpdatedAtCloud(long updatedAtCloud) { this.updatedAtCloud = updatedAtCloud; }
    public int getUpdatedBy() { return updatedBy; }
    public void setUpdatedBy(int updatedBy) { this.updatedBy = updatedBy; }
    public long getUpdatedTime() { return updatedTime; }
    public void setUpdatedTime(long updatedTime) { this.updatedTime = updatedTime; }
    public String getValidationStatus() { return validationStatus; }
    public void setValidationStatus(String validationStatus) { this.validationStatus = validationStatus; }

    /**
     * Comparing against the literal first means a null flag gives false instead of throwing. "Y"
     * and "y" give true, while "N", "", "Yes" and null give false.
     */
    public boolean isExternalOrder() { return "Y".equalsIgnoreCase(isExternalOrder); }
    /**
     * Stores the raw string; only isExternalOrder() interprets it, ignoring case.
     */
    public void setIsExternalOrder(String isExternalOrder) { this.isExternalOrder = isExternalOrder; }

    /** External orders carry their own display id; the others show the numeric one. */
    public String getDisplayOrderIdToShow() {
        // Trace: with the flag "y" and extDisplayOrderId "A17", this returns "A17". With a null
        // flag and displayOrderId 42, it returns "42". With the flag "Y" and extDisplayOrderId
        // never set, it returns null, not "0".
        return isExternalOrder() ? extDisplayOrderId : String.valueOf(displayOrderId);
    }

    /** Field-by-field copy (every field is a primitive or a String). */
    public OrderData cloneObj(Context context) {
        try {
            // Object.clone makes a shallow copy. Primitives are duplicated and String fields point
            // at the same immutable strings, so editing the copy through setters leaves this order
            // unchanged.
            return (OrderData) super.clone();
        } catch (CloneNotSupportedException e) {
            // Reached only if Cloneable is dropped from the class declaration; rethrowing it
            // unchecked means callers need no try block.
            throw new IllegalStateException(e);
        }
    }
}
