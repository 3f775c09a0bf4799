package com.elvania.imenu4u.pos.commonapp.localservice;

import android.content.Context;

import com.elvania.common.util.AppUtil;
import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.common.util.DateUtil;
import com.elvania.imenu4u.pos.commonapp.db.UnSyncDataLogDBHandler;
import com.elvania.imenu4u.pos.commonapp.vo.OrderData;

/**
 * Log of data the cloud sync failed to send. Codes: "PO" order push, "CO" close order, "OC"
 * changes after close, "PE" partial payments (ordUID "").
 */
public class LocalUnSyncDataLogService extends CommonLocalService {

    /** Entries younger than this are left to the next sync runs. */
    private static final long NOTIFY_AFTER_MS = 60 * 60 * 1000L;

    public LocalUnSyncDataLogService(Context context) {
        super(context);
    }

    private UnSyncDataLogDBHandler logs() {
        return DatabaseManager.getInstance(context).getUnSyncDataLogDBHandler();
    }

    /** Keeps the time of the first failure while the entry exists. */
    public void createUnSyncDataLog(String ordUID, String code) {
        logs().createRecord(ordUID, code);
    }

    public void deleteUnSyncDataLog(String ordUID, String code) {
        logs().deleteRecord(ordUID, code);
    }

    /**
     * Writes an error audit, posted immediately, for every entry unsynced for over an hour. Entries
     * of orders no longer stored can never sync and are dropped instead.
     */
    public void sendUnSyncDataNotifications() {
        LocalOrderService orderService = new LocalOrderService(context);
        LocalDeviceAuditService auditService = new LocalDeviceAuditService(context);
        for (String[] entry : logs().getRecordsBefore(System.currentTimeMillis() - NOTIFY_AFTER_MS)) {
            String ordUID = entry[0], code = entry[1];
            OrderData order = AppUtil.isBlank(ordUID) ? null : orderService.getOrderDataByOdUID(ordUID);
            if (AppUtil.isNotBlank(ordUID) && order == null) {
                logs().deleteRecord(ordUID, code);
                continue;
            }
            String what = label(code) + (order != null ? " of order " + order.getDisplayOrderIdToShow() : "");
            auditService.createDeviceAuditEntry(what + " not synced to cloud since " + DateUtil.getDateTimeStr(context, AppUtil.parseLong(entry[2])),
                    "E", order != null ? order.getOrderId() : 0, "I");
        }
    }

    private static String label(String code) {
        switch (code) {
            case "PO": return "Order push";
            case "CO": return "Order close";
            case "OC": return "Changes after close";
            case "PE": return "Partial payments";
            default: return code;
        }
    }
}
