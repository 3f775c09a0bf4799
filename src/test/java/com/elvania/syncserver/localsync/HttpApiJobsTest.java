/*
 * Calls the sync server's HTTP API the way a POS device does and checks the reply, the local
 * database, the cloud stub and the messages other devices receive. Covered are an immediate order
 * push, a push of all orders, the day close, device pairing by code, logout, and printer locks.
 * Orders are inserted through the base class's order helper, and q runs SQL and returns the
 * selected values joined by commas. The cloud stub hands out server order ids from 1001 upward, in
 * push order.
 */
package com.elvania.syncserver.localsync;

import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.syncserver.ActivatedApp;
import com.elvania.syncserver.AppHost;
import com.elvania.syncserver.localsync.vo.PrinterLock;
import com.elvania.syncserver.ui.util.PrinterLockUtil;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import static org.junit.Assert.*;

public class HttpApiJobsTest extends ActivatedApp {
	/**
	 * Fixed once per test so order times and the business date in the day-close request agree.
	 */
	private final long now = System.currentTimeMillis();

	/** POSTs the request "a/s" with the form "k", "v", ... to the sync server as a POS device does; the reply's JSON. */
	private JSONObject post(String as, String... kv) throws Exception {
		// For "a1034/s6007", substring(0, 5) gives "a1034" and substring(6) gives "s6007", so as
		// must be a 5-character action, one separator and the sub-action. Only the values are
		// URL-encoded.
		StringBuilder form = new StringBuilder("_action=" + as.substring(0, 5) + "&_subAction=" + as.substring(6));
		for (int i = 0; i < kv.length; i += 2)
			form.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
		// Sent asynchronously and polled with until instead of waited on directly.
		CompletableFuture<HttpResponse<String>> reply = http.sendAsync(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + AppHost.port + "/"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(),
				HttpResponse.BodyHandlers.ofString());
		until(reply::isDone);
		return new JSONObject(reply.get().body());
	}

	private void order(String uid, String more, boolean forSync) {
		// Builds the order JSON with single-quoted strings, status OP, display id 7, and both
		// times set to now; more is appended inside the braces.
		order("{ordUID:'" + uid + "',displayOrderId:7,orderTime:" + now + ",updatedTime:" + now + ",orderStatus:'OP'" + more + "}", forSync);
	}

	/** An order the cloud does not know (server id 999) with a tip added after close: that tip cannot sync. */
	private void unsyncableTip() {
		// Server id 999 is one the cloud stub never assigned, and the flag set after close marks
		// the tip as changed after closing.
		order("t", ",orderId:999", false);
		q("UPDATE ORDER_MASTER SET SYNC_FLAG_AFTER_CLOSE = 'Y' WHERE ORD_UID = 't'");
	}

	@Test
	public void s6007PushesTheOrderNowAndAnswersItsServerIdOthersAnEmptyAnswerOrAnError() throws Exception {
		order("u1", "", true);
		JSONObject r = post("a1034/s6007", "frmDevId", "WT501", "ordUID", "u1");
		assertEquals("Y", r.getString("status"));
		// The first order pushed to the cloud stub gets server id 1001.
		assertEquals("1001", r.getJSONObject("dataMap").getString("serverOrderId"));
		assertEquals("u1", cloud.orders.get(1001).get("orderUID"));

		// a request the server does not know: an empty answer; the cloud out of reach: its error
		assertEquals("{\"dataMap\":{}}", post("a1034/s9999").toString());
		cloud.stop();
		r = post("a1034/s6007", "ordUID", "u1");
		assertFalse(r.has("status"));
		// The error names a1034/s003, the cloud request that s6007 forwards.
		assertTrue(r.getString("errorMsg"), r.getString("errorMsg").startsWith("Could not reach the server (a1034/s003)"));
	}

	@Test
	public void s4019ConfirmsLocallyTellsTheOtherDevicesAndPushes() throws Exception {
		Device om = new Device("OM401"), wt = new Device("WT501");
		order("u1", "", false);
		assertEquals("Y", post("a1034/s4019", "frmDevId", "OM401", "ordUID", "u1", "sendEmail", "Y", "sendSms", "N").getString("status"));
		// Both flags are stored on the order as sent, e-mail Y and SMS N.
		assertEquals("Y,N", q("SELECT SEND_ORDER_CONFIRM_EMAIL_FLAG, SEND_ORDER_CONFIRM_SMS_FLAG FROM ORDER_MASTER"));
		assertEquals("Y", cloud.orders.get(1001).get("sendOrderConfirmEmailFlag"));
		// The waiter gets the confirmation as a1034/s4019; the confirming order manager only gets
		// the a6001/s6007 sync notice, not s4019.
		until(() -> wt.subs().contains("a1034/s4019") && om.subs().contains("a6001/s6007"));
		assertEquals("Y", wt.body("s4019").getString("sendEmail"));
		assertFalse(om.subs().contains("s4019"));
	}

	@Test
	public void s6016SyncsAllOrdersAndReportsWhatStaysPending() throws Exception {
		order("u1", "", true);
		unsyncableTip();
		JSONObject r = post("a1034/s6016", "forceSync", "Y");
		assertEquals("Y", r.getString("status"));
		assertEquals("u1", cloud.orders.get(1001).get("orderUID"));
		// orderListSyncResponse is a JSON string inside dataMap. The unsyncable tip keeps
		// orderPending4Sync true until its flag is cleared.
		assertTrue(new JSONObject(r.getJSONObject("dataMap").getString("orderListSyncResponse")).getBoolean("orderPending4Sync"));

		q("UPDATE ORDER_MASTER SET SYNC_FLAG_AFTER_CLOSE = 'N'");
		r = post("a1034/s6016", "forceSync", "Y");
		assertFalse(new JSONObject(r.getJSONObject("dataMap").getString("orderListSyncResponse")).getBoolean("orderPending4Sync"));
	}

	@Test
	public void s2350ClosesTheDayAfterAFullSyncAndRefusesWhileOrdersStayUnsynced() throws Exception {
		// fromDate 1 through now covers every order inserted by the test.
		String[] day = {"userObjectId", "401", "userObjectType", "OM", "checkOrderSync", "Y", "businessDate", "" + now, "fromDate", "1", "toDate", "" + now};
		order("u1", "", true);
		unsyncableTip();
		JSONObject r = post("a1034/s2350", day);
		// Refused while the tip cannot sync. u1 has still been pushed, but no day close has
		// reached the cloud stub.
		assertFalse(r.has("status"));
		assertTrue(r.getString("errorMsg").startsWith("Due to some technical reason order not getting synced"));
		assertNotNull(cloud.orders.get(1001));
		assertTrue(cloud.dayCloses.isEmpty());

		q("UPDATE ORDER_MASTER SET SYNC_FLAG_AFTER_CLOSE = 'N'");
		order("u2", "", true);
		// With the tip cleared, the close first pushes u2, which becomes 1002, and then records
		// the business date.
		assertEquals("Y", post("a1034/s2350", day).getString("status"));
		assertEquals("u2", cloud.orders.get(1002).get("orderUID"));
		assertEquals("" + now, cloud.dayCloses.get(0).get("businessDate"));
	}

	@Test
	public void s6023PairsACustomerFacingDeviceWithTheDeviceWhoseCodeItShows() throws Exception {
		Device om = new Device("OM401");
		// The code is the hash of WT502, so waiter 501's row gets parent 502 of type WT, and the
		// order manager is told of the pairing.
		JSONObject r = post("a1040/s6023", "frmDevId", "WT501", "waiterId", "501", "code", AndroidAppUtil.getHashCode("WT502"));
		assertEquals("Y", r.getString("status"));
		assertEquals("502", r.getJSONObject("dataMap").getString("parentObjId"));
		assertEquals("WT", r.getJSONObject("dataMap").getString("parentObjType"));
		assertEquals("502,WT", q("SELECT PARENT_OBJECT_ID, PARENT_OBJECT_TYPE FROM WAITER_LIST_MASTER WHERE WAITER_ID = 501"));
		until(() -> om.subs().contains("a1040/s6023"));
		assertEquals("WT", om.body("s6023").getString("parentObjType"));

		assertEquals("OM", post("a1040/s6023", "waiterId", "502", "code", AndroidAppUtil.getHashCode("OM401")).getJSONObject("dataMap").getString("parentObjType"));
		// A code that matches no device's hash gets status N.
		assertEquals("N", post("a1040/s6023", "waiterId", "502", "code", "0").getString("status"));
	}

	@Test
	public void s1003LogsTheWaiterOutAndUnregistersItsDevice() throws Exception {
		Device om = new Device("OM401");
		new Device("WT501");
		assertEquals("Y", post("a1040/s1003", "frmDevId", "WT501", "usrObjId", "501", "usrObjType", "WT").getString("status"));
		assertEquals("N", q("SELECT LOGIN_STATUS FROM WAITER_LIST_MASTER WHERE WAITER_ID = 501"));
		until(() -> om.subs().contains("a1040/s4036"));
		assertEquals("N", om.body("s4036").getString("actStatus"));
		// The logged-out waiter's device is no longer among the live devices.
		assertFalse(live().containsKey("WT501"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void s6035TakesAPrinterOnlyWhenFreeAndS6036ReleasesIt() throws Exception {
		String[] m1 = {"macAddress", "M1", "ordUID", "u1"};
		// First take of M1 succeeds; a second take while it is held fails; the free printer M2 can
		// be taken; after the release, M1 can be taken again.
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

		// clearing the locks (as deactivation does) frees M1 for a caller that already holds the instance
		PrinterLockUtil held = PrinterLockUtil.getInstance();
		PrinterLockUtil.clearPrinterLocks();
		assertTrue(held.getPrinter4Lock("M1", "OM401", "u3"));
	}
}
