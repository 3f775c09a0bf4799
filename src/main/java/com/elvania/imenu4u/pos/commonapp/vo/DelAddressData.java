/*
 * Holds one delivery address: three address lines, city, state, pin, two phones, instructions,
 * title and type. It also holds the ids tying the address to a person and a restaurant, a distance
 * to the restaurant, and two String flags. Every field is read through a getter. delAddressId is
 * the only field with a setter, so once the object is filled it is the one value callers can
 * change.
 */
package com.elvania.imenu4u.pos.commonapp.vo;

public class DelAddressData {
    private String addressCity;
    private String addressLine1;
    private String addressLine2;
    private String addressLine3;
    private String addressPin;
    private String addressState;
    private String addressType;
    private String daUID;
    private int delAddressId;
    /**
     * An unset distance reads 0.0f, the same as a distance of zero.
     */
    private float distanceToRestaurant;
    private String instructions;
    private String oneTimeUse;
    private int personId;
    private String phone1;
    private String phone2;
    private int restaurantId;
    private String syncFlagDeleteAddress;
    private String title;

    public String getAddressCity() { return addressCity; }
    public String getAddressLine1() { return addressLine1; }
    public String getAddressLine2() { return addressLine2; }
    public String getAddressLine3() { return addressLine3; }
    public String getAddressPin() { return addressPin; }
    public String getAddressState() { return addressState; }
    public String getAddressType() { return addressType; }
    public String getDaUID() { return daUID; }
    public int getDelAddressId() { return delAddressId; }
    /**
     * Callers use this setter to replace the id after the object is filled; no other field here
     * can be changed that way.
     */
    public void setDelAddressId(int delAddressId) { this.delAddressId = delAddressId; }
    public float getDistanceToRestaurant() { return distanceToRestaurant; }
    public String getInstructions() { return instructions; }
    public String getOneTimeUse() { return oneTimeUse; }
    public int getPersonId() { return personId; }
    public String getPhone1() { return phone1; }
    public String getPhone2() { return phone2; }
    public int getRestaurantId() { return restaurantId; }
    public String getSyncFlagDeleteAddress() { return syncFlagDeleteAddress; }
    public String getTitle() { return title; }
}
