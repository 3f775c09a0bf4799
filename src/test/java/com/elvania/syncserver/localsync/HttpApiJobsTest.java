package com.elvania.syncserver.localsync;

import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.syncserver.AppHost;
import com.elvania.syncserver.localsync.and.SyncServerMessageProcessor;
import com.elvania.syncserver.localsync.vo.PrinterLock;
import com.elvania.syncserver.ui.util.PrinterLockUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

import static com.elvania.syncserver.localsync.Jobs.q;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class HttpApiJobsTest {
	private Jobs app;
	private final long now = System.currentTimeMillis();

	@Before
	public void setUp() throws Exception {
		app = new Jobs();
	}

	@After
	public void tearDown() throws Exception {
		app.stop();
	}

	private JSONObject post(String as, String... kv) throws Exception {
		String[] form = new String[kv.length + 4];
		form[0] = "_action";
		form[1] = as.substring(0, 5);
		form[2] = "_subAction";
		form[3] = as.substring(6);
		System.arraycopy(kv, 0, form, 4, kv.length);
		return app.post(form);
	}

	private void order(String uid, String more, boolean forSync) {
		Jobs.order("{ordUID:'" + uid + "',displayOrderId:7,orderTime:" + now + ",updatedTime:" + now + ",orderStatus:'OP'" + more + "}", forSync);
	}

	/** An order the cloud does not know (server id 999) with a tip added after close: that tip cannot sync. */
	private void unsyncableTip() {
		order("t", ",orderId:999", false);
		q("UPDATE ORDER_MASTER SET SYNC_FLAG_AFTER_CLOSE = 'Y' WHERE ORD_UID = 't'");
	}

	@Test
	public void s6007PushesTheOrderNowAndAnswersItsServerIdOthersAnEmptyAnswerOrAnError() throws Exception {
		order("u1", "", true);
		JSONObject r = post("a1034/s6007", "frmDevId", "WT501", "ordUID", "u1");
		assertEquals("Y", r.getString("status"));
		assertEquals("1001", r.getJSONObject("dataMap").getString("serverOrderId"));
		assertEquals("u1", app.cloud.orders.get(1001).get("orderUID"));

		// a request the server does not know: an empty answer; the cloud out of reach: its error
		assertEquals("{\"dataMap\":{}}", post("a1034/s9999").toString());
		app.cloud.stop();
		r = post("a1034/s6007", "ordUID", "u1");
		assertFalse(r.has("status"));
		assertTrue(r.getString("errorMsg"), r.getString("errorMsg").startsWith("Could not reach the server (a1034/s003)"));
	}

	@Test
	public void s4019ConfirmsLocallyTellsTheOtherDevicesAndPushes() throws Exception {
		Jobs.Device om = app.device("OM401"), wt = app.device("WT501");
		order("u1", "", false);
		assertEquals("Y", post("a1034/s4019", "frmDevId", "OM401", "ordUID", "u1", "sendEmail", "Y", "sendSms", "N").getString("status"));
		assertEquals("Y,N", q("SELECT SEND_ORDER_CONFIRM_EMAIL_FLAG, SEND_ORDER_CONFIRM_SMS_FLAG FROM ORDER_MASTER"));
		assertEquals("Y", app.cloud.orders.get(1001).get("sendOrderConfirmEmailFlag"));
		app.until(() -> wt.subs().contains("a1034/s4019") && om.subs().contains("a6001/s6007"));
		assertEquals("Y", wt.body("s4019").getString("sendEmail"));
		assertFalse(om.subs().contains("s4019"));
	}

	@Test
	public void s6016SyncsAllOrdersAndReportsWhatStaysPending() throws Exception {
		order("u1", "", true);
		unsyncableTip();
		JSONObject r = post("a1034/s6016", "forceSync", "Y");
		assertEquals("Y", r.getString("status"));
		assertEquals("u1", app.cloud.orders.get(1001).get("orderUID"));
		assertTrue(new JSONObject(r.getJSONObject("dataMap").getString("orderListSyncResponse")).getBoolean("orderPending4Sync"));

		q("UPDATE ORDER_MASTER SET SYNC_FLAG_AFTER_CLOSE = 'N'");
		r = post("a1034/s6016", "forceSync", "Y");
		assertFalse(new JSONObject(r.getJSONObject("dataMap").getString("orderListSyncResponse")).getBoolean("orderPending4Sync"));
	}

	@Test
	public void s2350ClosesTheDayAfterAFullSyncAndRefusesWhileOrdersStayUnsynced() throws Exception {
		String[] day = {"userObjectId", "401", "userObjectType", "OM", "checkOrderSync", "Y", "businessDate", "" + now, "fromDate", "1", "toDate", "" + now};
		order("u1", "", true);
		unsyncableTip();
		JSONObject r = post("a1034/s2350", day);
		assertFalse(r.has("status"));
		assertTrue(r.getString("errorMsg").startsWith("Due to some technical reason order not getting synced"));
		assertNotNull(app.cloud.orders.get(1001));
		assertTrue(app.cloud.dayCloses.isEmpty());

		q("UPDATE ORDER_MASTER SET SYNC_FLAG_AFTER_CLOSE = 'N'");
		order("u2", "", true);
		assertEquals("Y", post("a1034/s2350", day).getString("status"));
		assertEquals("u2", app.cloud.orders.get(1002).get("orderUID"));
		assertEquals("" + now, app.cloud.dayCloses.get(0).get("businessDate"));
	}

	@Test
	public void s6023PairsACustomerFacingDeviceWithTheDeviceWhoseCodeItShows() throws Exception {
		Jobs.Device om = app.device("OM401");
		JSONObject r = post("a1040/s6023", "frmDevId", "WT501", "waiterId", "501", "code", AndroidAppUtil.getHashCode("WT502"));
		assertEquals("Y", r.getString("status"));
		assertEquals("502", r.getJSONObject("dataMap").getString("parentObjId"));
		assertEquals("WT", r.getJSONObject("dataMap").getString("parentObjType"));
		assertEquals("502,WT", q("SELECT PARENT_OBJECT_ID, PARENT_OBJECT_TYPE FROM WAITER_LIST_MASTER WHERE WAITER_ID = 501"));
		app.until(() -> om.subs().contains("a1040/s6023"));
		assertEquals("WT", om.body("s6023").getString("parentObjType"));

		assertEquals("OM", post("a1040/s6023", "waiterId", "502", "code", AndroidAppUtil.getHashCode("OM401")).getJSONObject("dataMap").getString("parentObjType"));
		assertEquals("N", post("a1040/s6023", "waiterId", "502", "code", "0").getString("status"));
	}

	@Test
	public void s1003LogsTheWaiterOutAndUnregistersItsDevice() throws Exception {
		Jobs.Device om = app.device("OM401");
		app.device("WT501");
		assertEquals("Y", post("a1040/s1003", "frmDevId", "WT501", "usrObjId", "501", "usrObjType", "WT").getString("status"));
		assertEquals("N", q("SELECT LOGIN_STATUS FROM WAITER_LIST_MASTER WHERE WAITER_ID = 501"));
		app.until(() -> om.subs().contains("a1040/s4036"));
		assertEquals("N", om.body("s4036").getString("actStatus"));
		assertFalse(SyncServerMessageProcessor.getInstance(AppHost.app()).getConnectionMap().containsKey("WT501"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void s6035TakesAPrinterOnlyWhenFreeAndS6036ReleasesIt() throws Exception {
		String[] m1 = {"macAddress", "M1", "ordUID", "u1"};
		assertEquals("Y", post("a1034/s6035", m1).getString("status"));
		assertEquals("N", post("a1034/s6035", m1).getString("status"));
		assertEquals("Y", post("a1034/s6035", "macAddress", "M2").getString("status"));
		assertEquals("Y", post("a1034/s6036", m1).getString("status"));
		assertEquals("Y", post("a1034/s6035", m1).getString("status"));

		// a lock held over 120 s is stale and taken over
		Field f = PrinterLockUtil.class.getDeclaredField("mapPrinterLock");
		f.setAccessible(true);
		Map<String, PrinterLock> locks = (Map<String, PrinterLock>) f.get(null);
		locks.put("M1", new PrinterLock(System.currentTimeMillis() - 120_000, true));
		assertFalse(PrinterLockUtil.getInstance().getPrinter4Lock("M1", "OM401", "u2"));
		locks.put("M1", new PrinterLock(System.currentTimeMillis() - 121_000, true));
		assertTrue(PrinterLockUtil.getInstance().getPrinter4Lock("M1", "OM401", "u2"));
	}
}
