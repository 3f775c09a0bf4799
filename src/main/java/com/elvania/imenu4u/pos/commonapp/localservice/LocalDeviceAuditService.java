package com.elvania.imenu4u.pos.commonapp.localservice;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.db.addtionaldb.AdditionalDatabaseManager;
import com.elvania.imenu4u.pos.commonapp.vo.DeviceAuditData;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * Device audit rows (the additional DB's audit table). Types: E Error, D Debug, B Battery,
 * H Health, I Internet, M Misc, Z Order Log, O Order Status, S Service, U App Upgrade,
 * L LifeCycle, R Restart, P Provider, PT Payment. Post modes: "P", "J", "I" (see AuditDBHandler);
 * debug entries are posted only on a cloud job request ("J").
 */
public class LocalDeviceAuditService extends CommonLocalService {

    private static final long ONE_WEEK_MS = 7 * 24 * 60 * 60 * 1000L;

    public LocalDeviceAuditService(Context context) {
        super(context);
    }

    /** Never throws: a failed audit write is only logged. */
    public void createDeviceAuditEntry(String auditInfo, String auditType, int orderId, String postMode) {
        try {
            AdditionalDatabaseManager.getInstance(context).getAuditDBHandler().createRecord(auditInfo, auditType, orderId, postMode);
        } catch (Throwable t) {
            Timber.e(t, "Audit not stored: %s", auditInfo);
        }
    }

    public void createDeviceAuditEntry(String auditInfo, String auditType, String postMode) {
        createDeviceAuditEntry(auditInfo, auditType, 0, postMode);
    }

    public void createOrderLogs(int orderId, String msg, String postMode) {
        createDeviceAuditEntry(msg, "Z", orderId, postMode);
    }

    public void createDebugOrderLogs(int orderId, String msg) {
        createDeviceAuditEntry(msg, "D", orderId, "J");
    }

    public void createDebugLogs(String msg, String auditType) {
        createDeviceAuditEntry(msg, auditType, 0, "J");
    }

    /** All rows, newest first, for the log screen. */
    public ArrayList<DeviceAuditData> getAuditList() {
        return AdditionalDatabaseManager.getInstance(context).getAuditDBHandler().getAuditList();
    }

    public void clearAllDeviceAuditsBeforeOneWeek() {
        int count = AdditionalDatabaseManager.getInstance(context).getAuditDBHandler().deleteAuditsBefore(System.currentTimeMillis() - ONE_WEEK_MS);
        Timber.i("Deleted %s device audits older than a week", count);
    }
}
