/*
 * Holds the logged-in configuration: organization, master facility, facility and restaurant ids,
 * current login person id, the user's login id, name and type, currency type, delivery-by setting
 * and a server key. The class has getters only and no constructor that takes values. An instance
 * built with new therefore reads null for every String and 0 for every int.
 */
package com.elvania.imenu4u.pos.commonapp.vo;

public class AppConfigData {
    private String currencyType;
    private int currentLoginPersonId;
    private String deliveryDoneBy;
    private int facilityId;
    private String facilityName;
    private String gcmServerKey;
    private int masterFacilityId;
    private int organizationId;
    private int restaurantId;
    private String userLoginId;
    private String userName;
    private String userType;

    public String getCurrencyType() { return currencyType; }
    public int getCurrentLoginPersonId() { return currentLoginPersonId; }
    public String getDeliveryDoneBy() { return deliveryDoneBy; }
    public int getFacilityId() { return facilityId; }
    public String getFacilityName() { return facilityName; }
    public String getGcmServerKey() { return gcmServerKey; }
    public int getMasterFacilityId() { return masterFacilityId; }
    public int getOrganizationId() { return organizationId; }
    public int getRestaurantId() { return restaurantId; }
    public String getUserLoginId() { return userLoginId; }
    public String getUserName() { return userName; }
    public String getUserType() { return userType; }
}
