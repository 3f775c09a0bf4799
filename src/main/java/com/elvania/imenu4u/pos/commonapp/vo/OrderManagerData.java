/*
 * Holds only an order manager id, read through its single getter.
 */
package com.elvania.imenu4u.pos.commonapp.vo;

public class OrderManagerData {
    private int orderManagerId;

    public int getOrderManagerId() { return orderManagerId; }
}
