/*
 * Keeps one process-wide map from printer code to a PrinterLock record so only one requester
 * prints on a printer at a time. getPrinter4Lock grants a lock when a printer has no entry or its
 * locked entry is older than 120 by DateUtil.getDiffInSec. releasePrinterLock removes an entry,
 * and clearPrinterLocks empties the map. All three mutate the map while holding the singleton
 * instance's monitor.
 */
package com.elvania.syncserver.ui.util;

import com.elvania.imenu4u.pos.commonapp.common.util.DateUtil;
import com.elvania.syncserver.localsync.vo.PrinterLock;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

//Thread-safe singleton
public class PrinterLockUtil {

    private volatile static PrinterLockUtil instance = null;
    /**
     * Static but created in the private constructor, so it is null until getInstance first runs;
     * release checks for null and clearPrinterLocks calls getInstance first.
     */
    private static Map<String, PrinterLock> mapPrinterLock;
    /**
     * Used only to guard creation; the lock methods synchronize on the instance instead.
     */
    private static final Object lock = new Object();

    private PrinterLockUtil() {
        mapPrinterLock = new HashMap<>();
    }

    public static PrinterLockUtil getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new PrinterLockUtil();
                }
            }
        }
        return instance;
    }

    public synchronized boolean getPrinter4Lock(String printerCode, String deviceId, String ordUid) {
        PrinterLock pl = mapPrinterLock.get(printerCode);
        // Example: with an entry locked at T, a request whose computed age is 90 returns false,
        // while one at 150 replaces the entry and returns true. A present entry whose
        // isPrinterLocked is false also returns false.
        if (pl == null || (pl.isPrinterLocked() && DateUtil.getDiffInSec(new Date().getTime(), pl.getLockTime()) > 120)) {

            //If printer lock is not active for more than 120 seconds then forcefully release it and give lock to requested device.
            if (pl != null && (DateUtil.getDiffInSec(new Date().getTime(), pl.getLockTime()) > 120)) {
                Timber.d("IMPLOCK: Printer Lock has been reset for %s, DeviceId:%s, ordUID:%s, Locked Since(Seconds):%s", printerCode, deviceId, ordUid, DateUtil.getDiffInSec(new Date().getTime(), pl.getLockTime()));
            }

            // The new record carries the current time, which starts the next 120 window.
            PrinterLock newPl = new PrinterLock(new Date().getTime(), true);
            mapPrinterLock.put(printerCode, newPl);
            return true;
        } else {
            Timber.d("IMPLOCK: Printer Lock NOT AVAILABLE for %s, DeviceId:%s, ordUID:%s", printerCode, deviceId, ordUid);
            return false;
        }
    }

    /**
     * Removes by printer code alone; deviceId and ordUid appear only in logs, so any caller can
     * release any printer's entry.
     */
    public synchronized void releasePrinterLock(String printerCode, String deviceId, String ordUid) {
        try {
            if (mapPrinterLock != null && mapPrinterLock.containsKey(printerCode)) {
                mapPrinterLock.remove(printerCode);
            } else {
                Timber.d("IMPLOCK: Printer Lock NOT FOUND while releasing for %s, DeviceId:%s, ordUID:%s", printerCode, deviceId, ordUid);
            }
        } catch (Throwable t) {
            Timber.e(t, "IMPLOCK: ERROR while Releasing Lock for %s, DeviceId:%s, ordUID:%s", printerCode, deviceId, ordUid);
        }
    }

    /**
     * Empties the map under the singleton's own lock, so callers holding the instance keep
     * working on the same map and monitor.
     */
    public static void clearPrinterLocks() {
        // getInstance ensures the map exists before clearing, and synchronizing on that instance
        // shares the monitor of the synchronized methods.
        PrinterLockUtil current = getInstance();
        synchronized (current) {
            mapPrinterLock.clear();
        }
    }
}
