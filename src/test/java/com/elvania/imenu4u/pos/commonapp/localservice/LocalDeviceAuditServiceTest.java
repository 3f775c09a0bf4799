/*
 * Checks that LocalDeviceAuditService writes audit rows that AuditDBHandler filters by post mode,
 * and that clearAllDeviceAuditsBeforeOneWeek removes only rows older than seven days. The audit
 * table is emptied with a direct delete first, so all counts are exact.
 */
package com.elvania.imenu4u.pos.commonapp.localservice;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import com.elvania.imenu4u.pos.commonapp.db.addtionaldb.AdditionalDatabaseManager;
import com.elvania.imenu4u.pos.commonapp.db.addtionaldb.AuditDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.addtionaldb.POSAdditionalDataBase;
import com.elvania.imenu4u.pos.commonapp.vo.DeviceAuditData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LocalDeviceAuditServiceTest {

    @Test
    public void auditsArePickedByPostModeAndOldOnesCleared() {
        LocalDeviceAuditService service = new LocalDeviceAuditService(RuntimeEnvironment.getApplication());
        AuditDBHandler audits = AdditionalDatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getAuditDBHandler();
        POSAdditionalDataBase.getDatabase().delete(AuditDBHandler.TABLE_NAME, null, null);

        // Two entries use mode "P": the start entry, and the order log, which is stored with type
        // "Z" and order id 7. The debug order log and the "health" entry make up the two "J" rows.
        service.createDeviceAuditEntry("started", "S", "P");
        service.createOrderLogs(7, "Order 7 downloaded", "P");
        service.createDebugOrderLogs(7, "Order 7 downloaded");
        service.createDeviceAuditEntry("health", "H", 0, "J");
        ArrayList<DeviceAuditData> posted = audits.getAuditList("P");
        assertEquals(2, posted.size());
        assertEquals("Z", posted.get(1).getAuditType());
        assertEquals(7, posted.get(1).getOrderId());
        assertEquals(2, audits.getAuditList("J").size());
        // The service list is not filtered by mode and starts with the entry created last.
        assertEquals("health", service.getAuditList().get(0).getAuditInfo());

        // Deleting the first "P" entry leaves the order log as the only "P" row.
        audits.deleteAuditRecords(posted.subList(0, 1));
        assertEquals("Order 7 downloaded", audits.getAuditList("P").get(0).getAuditInfo());

        // Four rows remain after the deletion above, minus one: three. Adding rows aged 8 and 6
        // days makes five, and the weekly clear removes only the 8-day row, leaving 4.
        long day = 86400000L;
        for (long age : new long[]{8 * day, 6 * day}) {
            ContentValues old = new ContentValues();
            old.put("AUDIT_INFO", "old");
            old.put("AUDIT_POST_MODE", "P");
            old.put("CREATED_TIME", System.currentTimeMillis() - age);
            POSAdditionalDataBase.getDatabase().insert(AuditDBHandler.TABLE_NAME, null, old);
        }
        service.clearAllDeviceAuditsBeforeOneWeek();
        assertEquals(4, service.getAuditList().size());
    }
}
