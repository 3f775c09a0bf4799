/*
 * Holds a POSSyncMessageHeader in h and an untyped Object in b, both null until their setters run.
 */
package com.elvania.syncserver.localsync.vo;

public class POSSyncMessage {
    private POSSyncMessageHeader h;
    private Object b;


    public POSSyncMessageHeader getH() {
        return h;
    }

    public void setH(POSSyncMessageHeader h) {
        this.h = h;
    }

    public Object getB() {
        return b;
    }

    public void setB(Object b) {
        this.b = b;
    }
}
