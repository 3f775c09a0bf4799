/*
 * Reads the order-line options kept in the local database through the shared DatabaseManager,
 * either counting one order's options or writing the whole option table to a CSV file in the app
 * cache directory.
 */
package com.elvania.imenu4u.pos.commonapp.localservice;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;

import java.io.File;

/** Options (modifiers) of the stored order lines. */
public class LocalOrderDetailOptionService extends CommonLocalService {

    public LocalOrderDetailOptionService(Context context) {
        super(context);
    }

    /** Options of the order that are not deleted. */
    public int getOrderDetailOptionCount(String ordUID) {
        // LocalOrderService.getOrderSyncReportList puts this count, with the line count, into each
        // order's local hash key.
        return DatabaseManager.getInstance(context).getWaiterOrderDetailOptionDBHandler().getOrderDetailOptionCount(ordUID);
    }

    public File exportOrderDetailOptionDataToCSVFile() {
        return DatabaseManager.getInstance(context).getWaiterOrderDetailOptionDBHandler().exportToCSVFile(context.getCacheDir());
    }
}
