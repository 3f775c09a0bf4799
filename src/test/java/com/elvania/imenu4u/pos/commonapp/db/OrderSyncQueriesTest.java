/*
 * Checks which orders and lines OrderDBHandler and OrderDetailDBHandler choose for each sync job
 * as their flag columns change. It also checks that the app config and app state tables each keep
 * a single row. Before each test, AppHost.reset() runs and then the handlers are taken from the
 * DatabaseManager singleton. Each test expects to start with no stored rows; for example,
 * getAppConfig is null at first. Orders are parsed from short JSON and saved with a local flag.
 * set writes one raw column so a test can switch any flag, and uids reduces each list query to its
 * ordUIDs in order.
 */
package com.elvania.imenu4u.pos.commonapp.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.vo.AppConfigData;
import com.elvania.imenu4u.pos.commonapp.vo.OrderData;
import com.elvania.imenu4u.pos.commonapp.vo.OrderDetailData;
import com.elvania.syncserver.AppHost;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrderSyncQueriesTest {
    /**
     * Gson's fromJson(String) reads leniently, which is what lets the unquoted keys and
     * single-quoted values below parse.
     */
    private final Gson gson = new Gson();
    private DatabaseManager dm;
    private OrderDBHandler orders;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        dm = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        orders = dm.getOrderDBHandler();
    }

    /**
     * The local flag decides whether a new order starts out pending push. In the first test only
     * the locally created "a" is in getOrderList4Sync at first.
     */
    private void order(String json, boolean local) {
        orders.createOrderRecord(gson.fromJson(json, OrderData.class), local);
    }

    /**
     * Writes through updateOrder, bypassing the handler's mark methods. The column is either a raw
     * name or a handler constant.
     */
    private void set(String ordUID, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        orders.updateOrder(ordUID, values);
    }

    /**
     * Joins the ordUIDs with no separator, in list order. [a, b, c] becomes "abc", and an empty
     * list becomes "", which the assertions use as "none".
     */
    private static String uids(List<OrderData> list) {
        StringBuilder builder = new StringBuilder();
        for (OrderData order : list)
            builder.append(order.getOrdUID());
        return builder.toString();
    }

    @Test
    public void pushCloseAndFollowUpListsFollowTheFlags() {
        // "a" is local, has status OD and wants an email. "b" has SMS status F and validation S.
        // "c" has SMS status N and validation V.
        order("{ordUID:'a',orderTime:2,orderStatus:'OD',sendEmail:'Y'}", true);
        order("{ordUID:'b',orderTime:1,sendSmsStatus:'F',validationStatus:'S'}", false);
        order("{ordUID:'c',orderTime:3,sendSmsStatus:'N',validationStatus:'V'}", false);
        assertEquals("a", uids(orders.getOrderList4Sync()));

        // a failed push blocks the close until a later push succeeds
        orders.updateOrderSyncFailedStatus("a", "S");
        set("a", "SYNC_FLAG_CLOSED_ORDER", "Y");
        // The closed-order list still returns "a" along with its failure status S. Meanwhile the
        // receipt-email list leaves "a" out.
        assertEquals("S", orders.getClosedOrderList4Sync().get(0).getOrderSyncFailedStatus());
        assertEquals("", uids(orders.getOrderList4SendReceiptEmail()));
        // Turning the sync flag off both takes "a" off the push list and resets its failure status
        // to "N".
        orders.markSyncFlagOFF("a");
        assertEquals("", uids(orders.getOrderList4Sync()));
        assertEquals("N", orders.getOrderData("a").getOrderSyncFailedStatus());
        // "a" enters the receipt-email list only once its close has been marked done.
        orders.markOrderClosedSyncStatusAsDone("a");
        assertEquals("", uids(orders.getClosedOrderList4Sync()));
        assertEquals("a", uids(orders.getOrderList4SendReceiptEmail()));

        // The remote order "b" becomes pending after setSyncFlagON. Its SMS status F puts it on
        // the SMS list, while "c" with status N stays off.
        orders.setSyncFlagON("b");
        assertEquals("b", uids(orders.getOrderList4Sync()));
        assertEquals("b", uids(orders.getOrderList4SendSms()));
        // Recording an SMS response with status "N" takes "b" off the SMS list. "b", with
        // validation status S, is then on the validation-link list, and "c", with V, is not.
        orders.updateSendSmsApiResponse("b", "", 0L, "N");
        assertEquals("", uids(orders.getOrderList4SendSms()));
        assertEquals("b", uids(orders.getOrderList4SendValidationLink()));

        set("a", OrderDBHandler.SYNC_FLAG_AFTER_CLOSE, "Y");
        set("c", OrderDBHandler.SYNC_FLAG_AFTER_CLOSE, "Y");
        set("c", "SYNC_FLAG_CLOSED_ORDER", "Y");
        // "a" and "c" both carry the after-close flag. Only "a", whose close was marked done, is
        // returned; "c" still has its closed-order flag set.
        assertEquals("a", uids(orders.getOrderList4SyncChangesAfterCloseOrder()));
        orders.markSyncFlagUpdateOrderAfterCloseAsDone("a");
        assertEquals("", uids(orders.getOrderList4SyncChangesAfterCloseOrder()));
    }

    @Test
    public void printAndNotifListsSplitExternalOrdersAndSkipUnprocessedOnes() {
        // "a" and "b" have server ids 11 and 12. "c" is local with id 0. "e" is an external order
        // that shares id 11 with "a".
        order("{ordUID:'a',orderId:11}", false);
        order("{ordUID:'b',orderId:12}", false);
        order("{ordUID:'c',orderId:0}", true);
        order("{ordUID:'e',orderId:11,isExternalOrder:'Y'}", false);
        for (String uid : new String[]{"a", "b", "c", "e"}) {
            set(uid, OrderDBHandler.SYNC_FLAG_PRINT_RECEIPT, "Y");
            set(uid, "SYNC_FLAG_ORDER_NOTIF_STATUS", "Y");
        }
        // The result is a comma-joined list of server ids. The second argument is an SQL-quoted
        // list of ordUIDs to skip: "'b'" leaves "11", and "''" skips nothing, giving "11,12". "c"
        // and "e" never appear with false.
        assertEquals("11", orders.getReceiptPrintedAndNotSyncedOrders(false, "'b'"));
        assertEquals("11,12", orders.getReceiptPrintedAndNotSyncedOrders(false, "''"));
        // Clearing ids 11 and 12 with false leaves "e" untouched, even though it shares id 11. The
        // boolean therefore picks the external rows, and the true query then still returns "11".
        orders.updateReceiptPrintSyncStatus("11,12", "N", false);
        assertEquals("", orders.getReceiptPrintedAndNotSyncedOrders(false, null));
        assertEquals("11", orders.getReceiptPrintedAndNotSyncedOrders(true, null));

        // The notification query returns the three non-external orders, including "c" with id 0.
        // "e" is returned only by the external query.
        assertEquals("abc", uids(orders.getOrderList4NotifStatusSync()));
        assertEquals("e", uids(orders.getExternalOrderList4NotifStatusSync()));
        orders.markSyncFlagOrderNotifStatusAsDone("e");
        assertEquals("", uids(orders.getExternalOrderList4NotifStatusSync()));
    }

    @Test
    public void oldOrdersAndLinesWaitingForTheCloud() {
        // With 100 as the cutoff, the old-orders query takes only orderTime 99, so it is strict.
        // The day-close range 100 to 200 includes 100.
        order("{ordUID:'old',orderTime:99}", false);
        order("{ordUID:'today',orderTime:100}", false);
        assertEquals("old", uids(orders.getOldOrdersList(100)));
        assertEquals("today", uids(orders.getOrderList4DayCloseSync(100, 200)));
        order("{ordUID:'e',orderTime:150,isExternalOrder:'Y'}", false);

        OrderDetailDBHandler details = dm.getOrderDetailDBHandler();
        // "d1" is local with status OC and detail id 21. "d2" was created with false. "sp" is on
        // menu 0 with line-item id 31. "x1" belongs to the external order and reuses detail id 21
        // with status OD.
        details.createRecord(gson.fromJson("{ordDetailUID:'d1',ordUID:'today',menuId:5,orderDetailId:21,orderDetailStatus:'OC'}", OrderDetailData.class), true);
        details.createRecord(gson.fromJson("{ordDetailUID:'d2',ordUID:'today',menuId:6}", OrderDetailData.class), false);
        details.createRecord(gson.fromJson("{ordDetailUID:'sp',ordUID:'today',menuId:0,orderLineItemId:31,orderDetailStatus:'OP'}", OrderDetailData.class), true);
        details.createRecord(gson.fromJson("{ordDetailUID:'x1',ordUID:'e',menuId:7,orderDetailId:21,orderDetailStatus:'OD'}", OrderDetailData.class), false);
        // "sp", though created with true, is left out because of its menu id 0. "d2" was created
        // with false. That leaves only "d1" for syncing.
        assertEquals(1, details.getOrderDetailList4SyncProcess("today").size());
        assertEquals("d1", details.getOrderDetailList4SyncProcess("today").get(0).getOrdDetailUID());

        // Sets the status-sync flag directly on three lines so the status queries below have rows
        // to report.
        for (String uid : new String[]{"d1", "sp", "x1"}) {
            ContentValues values = new ContentValues();
            values.put(OrderDetailDBHandler.SYNC_FLAG_STATUS, "Y");
            details.updateOrderDetail(uid, values);
        }
        // Statuses come back as a JSON object keyed by detail id. With false, only the
        // non-external "d1" is reported, as 21 mapped to OC.
        assertEquals("{\"21\":\"OC\"}", details.getUnSyncedOddStatusToSync(false, null).toString());
        // The special-menu query is keyed by line-item id. Its argument is a quoted ordUID
        // exclusion list, and excluding "today" returns null rather than an empty object.
        assertEquals("{\"31\":\"OP\"}", details.getUnSyncedOddStatusToSync4SpecialMenu("''").toString());
        assertNull(details.getUnSyncedOddStatusToSync4SpecialMenu("'today'"));
        // Clearing id 21 with false leaves "x1", which also has id 21, still pending. The true
        // query then reports its OD status.
        details.updateOrderDetailStatusSyncStatusOrderDetailIds("21", "N", false);
        assertNull(details.getUnSyncedOddStatusToSync(false, null));
        assertEquals("{\"21\":\"OD\"}", details.getUnSyncedOddStatusToSync(true, null).toString());
    }

    @Test
    public void appConfigAndStateRowsAsTheProvidersReadThem() {
        AppConfigDBHandler config = dm.getAppConfigDBHandler();
        assertNull(config.getAppConfig());
        config.createAppConfig(gson.fromJson("{restaurantId:7,userName:'old'}", AppConfigData.class));
        // The second createAppConfig replaces the first. The raw table holds one row with only the
        // second config's values.
        config.createAppConfig(gson.fromJson("{restaurantId:8,userName:'Ann',currencyType:'USD'}", AppConfigData.class));
        assertEquals(8, config.getAppConfig().getRestaurantId());
        // Reads the table directly instead of through the handler, so the count proves there is
        // one physical row and the column names are checked as stored.
        Cursor cursor = dm.getReadableDatabase().query("APP_CONFIG_DATA", null, null, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Ann", cursor.getString(cursor.getColumnIndexOrThrow("USER_NAME")));
        assertEquals(8, cursor.getInt(cursor.getColumnIndexOrThrow("RESTAURANT_ID")));
        cursor.close();

        AppStateDBHandler state = dm.getAppStateDBHandler();
        // The two separate state updates share one row. Both flag columns read 1 and the count
        // stays at one.
        state.updateOMActivationStatus(true);
        state.updateIsAppUpdateStatus(true);
        assertTrue(state.getAppState().isOrderManagerActivated());
        cursor = dm.getReadableDatabase().query("APP_STATE_DATA", null, null, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow("ORDER_MANAGER_ACTIVATED")));
        assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow("IS_APP_UPDATE")));
        cursor.close();
    }
}
