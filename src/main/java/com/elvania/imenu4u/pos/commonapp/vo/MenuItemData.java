package com.elvania.imenu4u.pos.commonapp.vo;

public class MenuItemData {
    /** Unit price of the item for the price label it was loaded with. */
    private float menuPrice;

    /**
     * Price of the line: (unit price + options) * quantity. The item is loaded for one price label
     * (MenuItemDBHandler.getMenuItem(menuId, priceLabel)), so its price already is that label's.
     */
    public float getMenuPrice(String priceLabel, float optionTotal, int quantity) {
        return (menuPrice + optionTotal) * quantity;
    }
}
