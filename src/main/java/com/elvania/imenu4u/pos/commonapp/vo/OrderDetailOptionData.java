/*
 * One option chosen for an order line, as held in OrderDetailData's option list. Fields have only
 * getters, so unset ones stay null or 0.
 */
package com.elvania.imenu4u.pos.commonapp.vo;

public class OrderDetailOptionData {
    private String menuOption;
    private int menuOptionId;
    private String optionDesc;
    private String ordDetailOptUID;
    private float price;

    public String getMenuOption() { return menuOption; }
    public int getMenuOptionId() { return menuOptionId; }
    public String getOptionDesc() { return optionDesc; }
    public String getOrdDetailOptUID() { return ordDetailOptUID; }
    public float getPrice() { return price; }
}
