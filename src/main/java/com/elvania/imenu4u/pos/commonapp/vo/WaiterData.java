package com.elvania.imenu4u.pos.commonapp.vo;

public class WaiterData {
    private int waiterId;

    public int getWaiterId() { return waiterId; }
}
