/*
 * Holds a lock time fixed at construction and a locked flag that setPrinterLocked can flip later;
 * there is no setter for the time.
 */
package com.elvania.syncserver.localsync.vo;

public class PrinterLock {
    long lockTime;
    boolean isPrinterLocked;

    public PrinterLock(long lockTime, boolean isPrinterLocked) {
        this.lockTime = lockTime;
        this.isPrinterLocked = isPrinterLocked;
    }

    public long getLockTime() {
        return lockTime;
    }

    public boolean isPrinterLocked() {
        return isPrinterLocked;
    }

    public void setPrinterLocked(boolean printerLocked) {
        isPrinterLocked = printerLocked;
    }
}
