/*
 * Carries one order line: the menu item with its quantity, price, discount, notes, status and
 * tags, plus the ids that tie it to its order (ordUID) and identify the line itself (ordDetailUID,
 * orderDetailId, globalODUniqueId). It also carries the OrderDetailOptionData entries chosen for
 * the line. Only orderLineItemId and listOrderDetailOption have setters; every other field has
 * just a getter and keeps the Java default (null, 0 or 0L) unless something outside these methods
 * fills it. Prices and discounts are float, so sums carry binary rounding; for example, 0.1f +
 * 0.2f is not exactly 0.3.
 */
package com.elvania.imenu4u.pos.commonapp.vo;

import java.util.ArrayList;

public class OrderDetailData {
    private String actualValue;
    private String barcode;
    private String cancelNotes;
    private String categoryName;
    private int createdBy;
    private String discountType;
    private float discountValue;
    private String giftCardNo;
    private long globalODUniqueId;
    private String itemName;
    private int menuId;
    private int menuQuantity;
    private String menuUsageType;
    private int odSplitCount;
    private int ordDetailObjectId;
    private String ordDetailObjectType;
    private String ordDetailUID;
    private String ordUID;
    private int orderDetailId;
    private String orderDetailStatus;
    /**
     * This is the only scalar field that callers can change through a method here.
     */
    private int orderLineItemId;
    private String orderNotes;
    private String orderPart;
    private String orderTags;
    private float price;
    private String priceLabel;
    private String taxableCustomMenu;
    private String toGoOrderFlag;
    private int updatedBy;
    private long updatedTime;
    /** The line's options when sent with it; not a column. */
    private ArrayList<OrderDetailOptionData> listOrderDetailOption;

    public String getActualValue() { return actualValue; }
    public String getBarcode() { return barcode; }
    public String getCancelNotes() { return cancelNotes; }
    public String getCategoryName() { return categoryName; }
    public int getCreatedBy() { return createdBy; }
    public String getDiscountType() { return discountType; }
    public float getDiscountValue() { return discountValue; }
    public String getGiftCardNo() { return giftCardNo; }
    public long getGlobalODUniqueId() { return globalODUniqueId; }
    public String getItemName() { return itemName; }
    public int getMenuId() { return menuId; }
    public int getMenuQuantity() { return menuQuantity; }
    public String getMenuUsageType() { return menuUsageType; }
    public int getOdSplitCount() { return odSplitCount; }
    public int getOrdDetailObjectId() { return ordDetailObjectId; }
    public String getOrdDetailObjectType() { return ordDetailObjectType; }
    public String getOrdDetailUID() { return ordDetailUID; }
    public String getOrdUID() { return ordUID; }
    public int getOrderDetailId() { return orderDetailId; }
    public String getOrderDetailStatus() { return orderDetailStatus; }
    public int getOrderLineItemId() { return orderLineItemId; }
    public void setOrderLineItemId(int orderLineItemId) { this.orderLineItemId = orderLineItemId; }
    public String getOrderNotes() { return orderNotes; }
    public String getOrderPart() { return orderPart; }
    public String getOrderTags() { return orderTags; }
    public float getPrice() { return price; }
    public String getPriceLabel() { return priceLabel; }
    public String getTaxableCustomMenu() { return taxableCustomMenu; }
    public String getToGoOrderFlag() { return toGoOrderFlag; }
    public int getUpdatedBy() { return updatedBy; }
    public long getUpdatedTime() { return updatedTime; }
    /**
     * Returns the stored list itself, not a copy, so a caller's changes alter this line's options.
     * It is null until setListOrderDetailOption is called.
     */
    public ArrayList<OrderDetailOptionData> getListOrderDetailOption() { return listOrderDetailOption; }
    /**
     * Keeps the caller's reference, so later edits to that list show through here, and passing
     * null clears the options.
     */
    public void setListOrderDetailOption(ArrayList<OrderDetailOptionData> listOrderDetailOption) { this.listOrderDetailOption = listOrderDetailOption; }
}
