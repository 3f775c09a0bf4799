package com.elvania.imenu4u.pos.commonapp.vo;

public class WaiterData {
    private int waiterId;
    /** "Y" while logged in on a POS. */
    private String loginStatus;

    public int getWaiterId() { return waiterId; }
}
