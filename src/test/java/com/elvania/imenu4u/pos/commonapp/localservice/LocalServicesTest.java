/*
 * Runs the local services over the Robolectric database and reads results back through
 * RestoAppCache and the DB handlers. AppHost.reset() runs before the DatabaseManager singleton is
 * fetched for each test. The tests cover the polling and data-sync running state and the FCM key.
 * They take an order through server-id assignment, close, partial payments, comments and clearing.
 * They also turn unsynced-data logs into audits and clear week-old API history.
 */
package com.elvania.imenu4u.pos.commonapp.localservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.common.vo.RowVO;
import com.elvania.imenu4u.pos.commonapp.db.ApiRequestHistoryDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.RestaurantAppDataBase;
import com.elvania.imenu4u.pos.commonapp.db.addtionaldb.AdditionalDatabaseManager;
import com.elvania.imenu4u.pos.commonapp.util.GsonUtil;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.imenu4u.pos.commonapp.vo.AppConfigData;
import com.elvania.imenu4u.pos.commonapp.vo.DeviceAuditData;
import com.elvania.imenu4u.pos.commonapp.vo.OrderCommentData;
import com.elvania.imenu4u.pos.commonapp.vo.OrderData;
import com.elvania.imenu4u.pos.commonapp.vo.OrderDetailData;
import com.elvania.syncserver.AppHost;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LocalServicesTest {
    private final Gson gson = new Gson();
    private Context app;
    private DatabaseManager dm;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        app = RuntimeEnvironment.getApplication();
        dm = DatabaseManager.getInstance(app);
    }

    /**
     * Always saves with local=true, splicing the ordUID into the JSON fields the caller gives.
     */
    private void order(String ordUID, String json) {
        dm.getOrderDBHandler().createOrderRecord(gson.fromJson("{ordUID:'" + ordUID + "'," + json + "}", OrderData.class), true);
    }

    @Test
    public void appStateBehindTheWatchdogAndDataSync() {
        LocalAppService service = new LocalAppService(app);
        // The polling time starts at 0, and RestoAppCache returns the value the service just
        // wrote.
        assertEquals(0, RestoAppCache.getAppState(app).getLastPollingSerRunningTime());
        service.updateLastPollingTime(1234L);
        assertEquals(1234L, RestoAppCache.getAppState(app).getLastPollingSerRunningTime());

        // The running check is time-based. A start recorded now counts as running and one 31
        // minutes old does not, so the cutoff lies between those ages.
        assertFalse(service.isDataUpdatesSyncServiceRunning());
        service.setDataUpdatedSyncServiceRunningTime(System.currentTimeMillis());
        assertTrue(service.isDataUpdatesSyncServiceRunning());
        service.setDataUpdatedSyncServiceRunningTime(System.currentTimeMillis() - 31 * 60 * 1000L);
        assertFalse("a run killed mid-way must not block the next one", service.isDataUpdatesSyncServiceRunning());

        // A config row is stored first. The key written by updateGCMRegKey is then read back from
        // it through RestoAppCache.
        dm.getAppConfigDBHandler().createAppConfig(gson.fromJson("{facilityId:201}", AppConfigData.class));
        service.updateGCMRegKey("tok", true);
        assertEquals("tok", RestoAppCache.getAppConfig(app).getGcmServerKey());
        // After these two calls the config is gone and the polling time is back to 0.
        service.resetAppStateInDB();
        service.deleteTechProp();
        assertNull(RestoAppCache.getAppConfig(app));
        assertEquals(0, RestoAppCache.getAppState(app).getLastPollingSerRunningTime());
    }

    @Test
    public void ordersThroughTheSyncJobs() {
        LocalOrderService orders = new LocalOrderService(app);
        assertTrue(orders.getAllOrders().isEmpty());
        // The order is paid ("D") and open. "d1" is an ordinary line on menu 3, and "d2" has menu
        // id -1; only "d2" is returned by the special-menu list below.
        order("o1", "displayOrderId:7,paymentStatus:'D',orderStatus:'OP',updatedTime:5");
        dm.getOrderDetailDBHandler().createRecord(gson.fromJson("{ordUID:'o1',ordDetailUID:'d1',menuId:3,price:2,menuQuantity:2}", OrderDetailData.class), true);
        dm.getOrderDetailDBHandler().createRecord(gson.fromJson("{ordUID:'o1',ordDetailUID:'d2',menuId:-1,price:5,menuQuantity:1}", OrderDetailData.class), true);

        // The cloud's answer is represented by a row carrying the server order id 900.
        RowVO row = new RowVO();
        row.put("orderId", "900");
        OrderData o1 = orders.getOrderDataByOdUID("o1");
        // Line results are "uid~serverId~flag" strings, and 77 becomes the cloud update time on
        // the passed object. Afterwards the order is found by server id 900 and no line of it is
        // pending sync.
        orders.updateOrderAfterSync(row, o1, "", new JSONArray().put("d1~11~N").put("d2~12~Y"), 77L);
        assertEquals(77L, o1.getUpdatedAtCloud());
        assertEquals("OP", orders.getOrderData4ServerOrderId(900, false).getOrderStatus());
        assertTrue(dm.getOrderDetailDBHandler().getOrderDetailList4SyncProcess("o1").isEmpty());
        assertEquals("d2", new LocalOrderDetailService(app).getOrderDetailSpecialMenuList("o1", 0, false, true, 0, null).get(0).getOrdDetailUID());

        // Payment status "D" counts as paid, and closing puts the order on the closed-order sync
        // list.
        assertTrue(orders.isPaymentDone4Order(o1));
        orders.closeOrder("o1", 7, 0, 99L, "H");
        assertEquals("o1", dm.getOrderDBHandler().getClosedOrderList4Sync().get(0).getOrdUID());

        LocalPartialPaymentService payments = new LocalPartialPaymentService(app);
        order("o2", "displayOrderId:8");
        // Payments arrive as JSON arrays per order. "p3" is saved through the handler with false,
        // so it is not pending push.
        payments.savePartialPayments("o1", "[{pptUID:'p1',amount:3.5}]");
        payments.savePartialPayments("o2", "[{pptUID:'p2',amount:1}]");
        dm.getPartialPaymentDBHandler().savePartialPayment("p3", "o1", "{\"pptUID\":\"p3\"}", false);
        // The result pairs the JSON to post with a comma list of payment ids. With false it takes
        // every payment of "o1" ("p1,p3") and adds orderId 900 to the JSON. With true it takes
        // only the pending "p1".
        String[] close = payments.getAllPartialPmtList4Order2PostCloud("o1", 900, false);
        assertEquals("p1,p3", close[1]);
        assertTrue(close[0].contains("\"orderId\":900") && close[0].contains("\"amount\":3.5"));
        assertEquals("p1", payments.getAllPartialPmtList4Order2PostCloud("o1", 900, true)[1]);
        // "o2" has no server id, so with false its "p2" is held back. With true, both pending
        // payments are returned.
        assertEquals("payments of orders the cloud lacks wait", "p1", payments.getAllNotSyncedPartialPmtList2PostCloud(false)[1]);
        assertEquals("p1,p2", payments.getAllNotSyncedPartialPmtList2PostCloud(true)[1]);
        // Takes the same comma-joined ids, and afterwards the JSON part is empty.
        dm.getPartialPaymentDBHandler().markSyncFlagPost2CloudAsDone("p1,p2");
        assertEquals("", payments.getAllNotSyncedPartialPmtList2PostCloud(true)[0]);

        // The date adapter reads the comment date as epoch milliseconds and writes it back
        // unchanged as 5000.
        OrderCommentData note = GsonUtil.getGsonWithDateTypeAdapter().fromJson("{ordUID:'o1',comment:'no salt',commentDate:5000}", OrderCommentData.class);
        orders.saveOrderComment(note);
        String sent = GsonUtil.getGsonWithDateTypeAdapter().toJson(orders.getOrderNoteList4Order("o1").get(0));
        assertTrue(sent, sent.contains("\"comment\":\"no salt\"") && sent.contains("\"commentDate\":5000"));

        // Clearing removes the order together with its payments and its lines.
        orders.clearOrder("o1");
        assertNull(orders.getOrderDataByOdUID("o1"));
        assertTrue(payments.getPartialPaymentListByOdUID("o1", true).isEmpty());
        assertFalse(new LocalOrderDetailService(app).isOrderDetailsExits("o1", 0));
    }

    @Test
    public void unsyncedDataBecomesAuditsAndOldHistoryIsCleared() {
        // The order has display id 7 and server id 900; both show up in the audit below.
        order("o1", "displayOrderId:7,orderId:900");
        LocalUnSyncDataLogService logs = new LocalUnSyncDataLogService(app);
        // Four logs are written. The "CO" entry for "o1" is then deleted, leaving three: "o1" PO,
        // "gone" CO for an order that does not exist, and an empty-UID PE.
        logs.createUnSyncDataLog("o1", "PO");
        logs.createUnSyncDataLog("gone", "CO");
        logs.createUnSyncDataLog("", "PE");
        logs.createUnSyncDataLog("o1", "CO");
        logs.deleteUnSyncDataLog("o1", "CO");
        // Backdates every log except PE by two hours, so the sender has aged entries while the PE
        // row stays current.
        ContentValues old = new ContentValues();
        old.put("CREATED_TIME", System.currentTimeMillis() - 2 * 3600 * 1000L);
        RestaurantAppDataBase.getDatabase().update("UNSYNC_DATA_LOG", old, "DATA_CODE != 'PE'", null);

        // One "I" audit results, naming display id 7 and carrying server id 900. The three
        // remaining rows drop to two.
        logs.sendUnSyncDataNotifications();
        ArrayList<DeviceAuditData> audits = AdditionalDatabaseManager.getInstance(app).getAuditDBHandler().getAuditList("I");
        assertEquals(1, audits.size());
        assertTrue(audits.get(0).getAuditInfo().startsWith("Order push of order 7"));
        assertEquals(900, audits.get(0).getOrderId());
        assertEquals("the entry of a deleted order is dropped", 2, dm.getUnSyncDataLogDBHandler().getRecordsBefore(Long.MAX_VALUE).size());

        ApiRequestHistoryDBHandler history = dm.getApiRequestHistoryDBHandler();
        // One request starts now and a raw row starts eight days ago. The weekly clear keeps only
        // the current one.
        history.createRequestStartEntry("u", "a1/s1");
        ContentValues start = new ContentValues();
        start.put("START_TIME", System.currentTimeMillis() - 8 * 86400000L);
        RestaurantAppDataBase.getDatabase().insert(ApiRequestHistoryDBHandler.TABLE_NAME, null, start);
        new LocalApiRequestHistoryService(app).clearAllDataBeforeOneWeek();
        assertEquals(1, history.getApiReqHistoryList(0, Long.MAX_VALUE).size());
    }
}
