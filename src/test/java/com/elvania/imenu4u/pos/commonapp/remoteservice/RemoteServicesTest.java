/*
 * Runs the remote activation, restaurant-change and order-sync flows against a CloudStandIn server
 * started before each test and stopped after it, with the app's server URL pointed at it. activate
 * authenticates with the one key that server accepts. Activation then fills the config, state and
 * POS settings the app reads. An order sync pushes local orders, lines, addresses and payments and
 * pulls them back into an emptied database. Calls about an order the server does not know leave
 * local data pending.
 */
package com.elvania.imenu4u.pos.commonapp.remoteservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.elvania.common.util.AppUtil;
import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.common.exception.ApplicationException;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalAppService;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.imenu4u.pos.commonapp.util.POSAppConfigsUtil;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.imenu4u.pos.commonapp.util.URLUtil;
import com.elvania.imenu4u.pos.commonapp.vo.AppConfigData;
import com.elvania.imenu4u.pos.commonapp.vo.DelAddressData;
import com.elvania.imenu4u.pos.commonapp.vo.OrderData;
import com.elvania.imenu4u.pos.commonapp.vo.OrderDetailData;
import com.elvania.syncserver.cloudsync.remoteservice.CloudOrderSyncService;
import com.elvania.syncserver.cloudsync.remoteservice.RemoteRestaurantServiceExt;
import com.elvania.syncserver.common.util.LastOrderSyncTimeCache;
import com.elvania.syncserver.localsync.mediators.UserMediator;
import com.elvania.syncserver.AppHost;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import stubs.cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class RemoteServicesTest {
    /**
     * Given to the server at start, and expected back after activation as the app's configured
     * socket.io URL.
     */
    private static final String SOCKET_IO = "http://127.0.0.1:3999/";
    private final Gson gson = new Gson();
    private Application app;
    private CloudStandIn cloud;
    private DatabaseManager dm;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        app = RuntimeEnvironment.getApplication();
        dm = DatabaseManager.getInstance(app);
        // "KEY-1" is the only activation key this server accepts, as the wrong-key test shows.
        cloud = CloudStandIn.start(0, "KEY-1", SOCKET_IO);
        // Every remote call in the tests goes to this URL unless a test points it elsewhere.
        URLUtil.setServerURL(app, cloud.url());
    }

    @After
    public void tearDown() {
        // Stops the server per test, so each test's server state starts fresh.
        cloud.stop();
    }

    private void activate() throws ApplicationException {
        // Empty user and password with FCM token "fcm-1" and the right key answer "Y".
        assertEquals("Y", new UserMediator(app).authenticateUser("", "", "fcm-1", null, "KEY-1"));
    }

    @Test
    public void activationNeedsTheKeyAndLeavesTheSetupDataWhereTheAppReadsIt() throws Exception {
        // A wrong key is rejected with that exact message, and nothing is put in the config cache.
        try {
            new UserMediator(app).authenticateUser("", "", "fcm-1", null, "KEY-2");
            fail("wrong key accepted");
        } catch (ApplicationException e) {
            assertEquals("Invalid activation key", e.getMessage());
        }
        assertNull(RestoAppCache.getAppConfig(app));

        // a setup download that fails undoes the activation
        CloudStandIn gone = CloudStandIn.start(0, "KEY-1", "");
        gone.stop();
        URLUtil.setServerURL(app, gone.url());
        RemoteUserService userService = new RemoteUserService(app);
        // The live server's URL is passed explicitly, so authentication succeeds even though the
        // app URL points at the stopped server.
        assertEquals("Y", userService.authenticateUserCommon("", "", "fcm-1", "127.0.0.1", "KEY-1", cloud.url() + "AppRequestProcessor?"));
        try {
            userService.downloadSetupData(null);
            fail("setup data from a stopped cloud");
        } catch (ApplicationException expected) {
        }
        // The config cache is still empty after the failed download, although authentication had
        // returned "Y".
        assertNull(RestoAppCache.getAppConfig(app));

        URLUtil.setServerURL(app, cloud.url());
        activate();
        AppConfigData config = RestoAppCache.getAppConfig(app);
        // The served setup data supplies facility 201, login person 401, delivery-done-by "B" and
        // restaurant 301. The FCM token is stored locally and also reaches the server.
        assertEquals(201, config.getFacilityId());
        assertEquals(401, config.getCurrentLoginPersonId());
        assertEquals("B", config.getDeliveryDoneBy());
        assertEquals("fcm-1", config.getGcmServerKey());
        assertEquals("fcm-1", cloud.fcmRegToken);
        assertEquals(301, RestoAppCache.getAppState(app).getSelectedRestoId());
        assertTrue(RestoAppCache.getAppState(app).getLastSyncTime() > 0);
        // Activation also stores the POS settings: a 15-minute sync frequency, the socket.io URL
        // and remote waiter connections. The tables of restaurant 301 are downloaded too.
        assertEquals(15, POSAppConfigsUtil.getDataSyncServiceRunninngFreqInMin(app));
        assertEquals(SOCKET_IO, POSAppConfigsUtil.getSocketIoServerUrl(app));
        assertTrue(POSAppConfigsUtil.isAllowRemoteConnection4Waiter(app));
        assertTrue(dm.getRestaurantTableDBHandler().getLastModifiedTime(301) > 0);

        // a new FCM token reaches the cloud with the next order sync
        new LocalAppService(app).updateGCMRegKey("fcm-2", true);
        // Updating the key with true is enough: the order sync carries the new token, with no
        // separate registration call.
        new CloudOrderSyncService(app).syncOrdersWithCloud(false);
        assertEquals("fcm-2", cloud.fcmRegToken);
    }

    @Test
    public void restaurantChangesArePulledOnlyWhenTheCloudReportsThem() throws Exception {
        activate();
        RemoteRestaurantServiceExt service = new RemoteRestaurantServiceExt(app);
        // Right after activation the server reports no changes, and the call returns null.
        assertNull(service.updateLastestRestaurantChanges());

        long lastSync = RestoAppCache.getAppState(app).getLastSyncTime();
        // After one POS setting changes on the server, the result map flags it and the new
        // 5-minute frequency is applied. The last sync time moves forward, and a repeat call
        // returns null again.
        cloud.setPosConfig("APP_CONFIG_DATA_SYNC_FREQ_IN_MIN", "5");
        Map<String, String> changes = service.updateLastestRestaurantChanges();
        assertEquals("Y", changes.get("hasChanges4POSConfig"));
        assertEquals(5, POSAppConfigsUtil.getDataSyncServiceRunninngFreqInMin(app));
        assertTrue(RestoAppCache.getAppState(app).getLastSyncTime() > lastSync);
        assertNull(service.updateLastestRestaurantChanges());
    }

    @Test
    public void ordersLinesAddressesAndPaymentsPushedByOneServerArePulledByAFreshOne() throws Exception {
        activate();
        long now = System.currentTimeMillis();
        // Builds an address, a local order that refers to it, one line and a pending partial
        // payment, so one sync has something of every kind to push.
        dm.getDeliveryAddressDBHandler().createRecord(gson.fromJson(
                "{daUID:'da1',addressLine1:'1 Main St',addressCity:'Springfield',personId:7}", DelAddressData.class));
        dm.getOrderDBHandler().createOrderRecord(gson.fromJson("{ordUID:'u1',displayOrderId:12,orderTime:" + now
                + ",updatedTime:" + now + ",totalAmount:12.5,customerName:'Ann',deliveryType:'H',delAddrUID:'da1',orderStatus:'OP'}",
                OrderData.class), true);
        dm.getOrderDetailDBHandler().createRecord(gson.fromJson(
                "{ordDetailUID:'d1',ordUID:'u1',menuId:3,menuQuantity:2,price:6.25,priceLabel:'Soup',orderDetailStatus:'OP'}",
                OrderDetailData.class), true);
        dm.getPartialPaymentDBHandler().savePartialPayment("p1", "u1", "{\"pptUID\":\"p1\",\"ordUID\":\"u1\",\"amount\":5}", true);

        // One sync pushes everything. The order gets a server id and leaves the push list, the
        // line gets a detail id, the address gets a server id, and the payment reaches the server.
        new CloudOrderSyncService(app).syncOrdersWithCloud(false);
        OrderData pushed = dm.getOrderDBHandler().getOrderData("u1");
        assertTrue(pushed.getOrderId() > 0);
        assertTrue(dm.getOrderDBHandler().getOrderList4Sync().isEmpty());
        assertTrue(dm.getOrderDetailDBHandler().getOrderDetailList("u1").get(0).getOrderDetailId() > 0);
        int addressId = dm.getDeliveryAddressDBHandler().getAddressByUID("da1").getDelAddressId();
        assertTrue(addressId > 0);
        assertTrue(cloud.payments.containsKey("p1"));

        // a fresh server: nothing local, no pull cursor
        dm.getOrderDBHandler().deleteAllOrders();
        dm.getOrderDetailDBHandler().deleteAllRecords();
        dm.getPartialPaymentDBHandler().deleteAllRecords();
        dm.getDeliveryAddressDBHandler().deleteDeliveryAddressByServerId(addressId);
        LastOrderSyncTimeCache.setLastOrderTime(app, 0);
        LastOrderSyncTimeCache.setLastOrderIdFromApp(app, 0);
        new CloudOrderSyncService(app).syncOrdersWithCloud(false);

        // The pulled order keeps the same server id and ordUID as the pushed one, along with its
        // totals, customer and address UID.
        OrderData pulled = dm.getOrderDBHandler().getOrderData("u1");
        assertEquals(pushed.getOrderId(), pulled.getOrderId());
        assertEquals(12, pulled.getDisplayOrderId());
        assertEquals(12.5f, pulled.getTotalAmount(), 0.001);
        assertEquals("Ann", pulled.getCustomerName());
        assertEquals("da1", pulled.getDelAddrUID());
        List<OrderDetailData> lines = dm.getOrderDetailDBHandler().getOrderDetailList("u1");
        assertEquals(1, lines.size());
        assertEquals("d1", lines.get(0).getOrdDetailUID());
        assertEquals(2, lines.get(0).getMenuQuantity());
        assertEquals(6.25f, lines.get(0).getPrice(), 0.001);
        assertEquals("1 Main St", dm.getDeliveryAddressDBHandler().getAddressByServerId(addressId).getAddressLine1());
        // The pulled payment is stored with false and is absent from the true list, so it is not
        // queued to be pushed back.
        List<String> payments = dm.getPartialPaymentDBHandler().getPaymentDataList("u1", false);
        assertEquals(1, payments.size());
        assertTrue(payments.get(0).contains("\"pptUID\":\"p1\""));
        assertTrue(dm.getPartialPaymentDBHandler().getPaymentDataList("u1", true).isEmpty());
        // the PDF printer is on in the setup data: the pulled order's receipts are fetched
        assertTrue(AndroidAppUtil.getReceiptFile(app, AppUtil.getKitchenInvoiceFileName(201, pulled.getOrderId())).length() > 0);
    }

    @Test
    public void errorAnswersLeaveTheLocalDataPending() throws Exception {
        activate();
        // an order the cloud does not know stays waiting for its push
        long now = System.currentTimeMillis();
        // Server id 999 is unknown to the server. After a sync, the order is still first on the
        // push list.
        dm.getOrderDBHandler().createOrderRecord(gson.fromJson("{ordUID:'u9',orderId:999,orderTime:" + now
                + ",updatedTime:" + now + ",deliveryDoneBy:'S'}", OrderData.class), true);
        new CloudOrderSyncService(app).syncOrdersWithCloud(false);
        OrderData order = dm.getOrderDBHandler().getOrderList4Sync().get(0);
        assertEquals("u9", order.getOrdUID());

        RemoteOrderService orderService = new RemoteOrderService(app);
        // Each remote call about order 999 gives a negative or empty answer: false, "N", null, or
        // an ApplicationException for the lines. No lines are stored locally.
        assertFalse(orderService.updateDeliveryDoneBy_Sync(999, "S", "u9"));
        assertEquals("N", orderService.markValidPhoneNo4Order(order, false));
        assertNull(new RemotePartialPaymentService(app).syncPartialPaymentList4Order(999, "u9", false));
        assertNull(new RemoteDelAddressService(app).getDelAddressData_Sync(999));
        try {
            new RemoteOrderDetailService(app).getOrderDetailList_sync(999, "u9", "OP");
            fail("lines of an unknown order");
        } catch (ApplicationException expected) {
        }
        assertTrue(dm.getOrderDetailDBHandler().getOrderDetailList("u9").isEmpty());
    }
}
