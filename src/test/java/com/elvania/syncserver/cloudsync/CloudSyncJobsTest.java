/*
 * Tests of the cloud-facing background jobs on an already activated app from ActivatedApp. They
 * cover the order sync and data sync alarms, table reservation pulls, the order sync report mail,
 * closing orders after a push, and reading pulled orders. Each test seeds local orders through
 * order or direct DB calls, triggers a job by firing its alarm, starting its service or calling
 * CloudOrderSyncService directly, then waits with until. Results are checked in the cloud's maps,
 * in the messages a Device received, in DB rows read through q, and in the audits and alarm
 * trigger times.
 */
package com.elvania.syncserver.cloudsync;

import android.content.Intent;

import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalAppService;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalTableReservationService;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.imenu4u.pos.commonapp.vo.OrderCommentData;
import com.elvania.imenu4u.pos.commonapp.vo.OrderListSyncResponse;
import com.elvania.imenu4u.pos.commonapp.vo.ServerQueueMessageData;
import com.elvania.syncserver.ActivatedApp;
import com.elvania.syncserver.AppHost;
import com.elvania.syncserver.cloudsync.remoteservice.CloudOrderSyncService;
import com.elvania.syncserver.common.and.service.OrderSyncReportService;
import com.elvania.syncserver.common.and.service.StartTableReservationService;
import com.elvania.syncserver.localsync.service.ServerQueueMessageDBService;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;

public class CloudSyncJobsTest extends ActivatedApp {
	/**
	 * Read once per test instance. The order helper stamps orderTime and updatedTime with it, and
	 * the assertions compare the polling time and alarm trigger times against the same value.
	 */
	private final long now = System.currentTimeMillis();

	/**
	 * Builds the lenient single-quoted order JSON with displayOrderId 7. `more` is pasted in raw
	 * before the closing brace, so it must be empty or start with a comma, for example
	 * ",orderStatus:'OD'".
	 */
	private void order(String uid, String more, boolean forSync) {
		order("{ordUID:'" + uid + "',displayOrderId:7,orderTime:" + now + ",updatedTime:" + now + more + "}", forSync);
	}

	@Test
	public void orderSyncAlarmSyncsWithTheCloudOnlyOnceTheOrderManagerIsActive() throws Exception {
		// The order is marked for sync, but no order manager has logged in yet. Firing the alarm
		// must therefore push nothing and leave the last polling time at 0.
		order("u1", "", true);
		fire("iOrdSync");
		host.run(2000);
		assertTrue(cloud.orders.isEmpty());
		assertEquals(0, RestoAppCache.getAppState(app).getLastPollingSerRunningTime());

		// the order manager's login activates it and asks for a sync at once
		new Device("OM401").publish("g1", "a1034", "s6019", new JSONObject().put("usrObjId", "401").put("usrObjType", "OM"));
		// Both conditions are needed: the push reaching the cloud, and the polling time being
		// recorded at or after this test's start.
		until(() -> !cloud.orders.isEmpty() && RestoAppCache.getAppState(app).getLastPollingSerRunningTime() >= now);
		assertEquals("u1", cloud.orders.get(1001).get("orderUID"));
		// The run has moved the next trigger more than 9 minutes past the test start.
		assertTrue(alarm("iOrdSync").getTriggerAtMs() > now + 9 * 60_000);
	}

	@Test
	public void dataSyncAlarmCleansUpOldOrdersAndPassesRestaurantChangesOn() throws Exception {
		Device wt = new Device("WT501");
		// 86,400,000 ms is 24 hours, so both orders were placed a day earlier.
		long yesterday = now - 86_400_000;
		order("{ordUID:'c',orderTime:" + yesterday + ",orderStatus:'OD'}", false);
		order("{ordUID:'o',orderTime:" + yesterday + ",orderStatus:'OP'}", false);
		// The cloud's POS config is changed here, so the data sync has a restaurant change to pass
		// on to the devices as hasChanges4POSConfig.
		cloud.setPosConfig("APP_CONFIG_DATA_SYNC_FREQ_IN_MIN", "20");
		// Waits until no data updates sync is marked as running, so the fired alarm starts a fresh
		// run.
		until(() -> !new LocalAppService(app).isDataUpdatesSyncServiceRunning());
		fire("iActDataSync");
		until(() -> wt.subs().contains("a1040/s2026"));
		// Only order o is left, flagged as payment pending. Order c is gone from ORDER_MASTER.
		assertEquals("o,Y", q("SELECT ORD_UID, PAYMENT_PENDING_FLAG FROM ORDER_MASTER"));
		// WT501 was told about both orders: c in the s4044 body and o in the s4045 body.
		assertEquals("[\"c\"]", wt.body("s4044").getString("setOrdUids"));
		assertEquals("[\"o\"]", wt.body("s4045").getString("listOrdUID"));
		assertEquals("Y", wt.body("s2026").getJSONObject("mapHasChanges").getString("hasChanges4POSConfig"));
		assertTrue(alarm("iActDataSync").getTriggerAtMs() > now + 14 * 60_000);
	}

	@Test
	public void tableReservationsFromTheCloudAreKeptAndSentToTheDevices() throws Exception {
		Device wt = new Device("WT501");
		// a list that cannot be read leaves the marker where it was, so the next pull asks again
		LocalAppService state = new LocalAppService(app);
		// Read before the unreadable list is pulled, so the assertion below can prove it did not
		// move.
		long marker = state.getLastReservationTime();
		cloud.reservations.add(Map.of("reservationId", "x"));
		app.startService(new Intent(app, StartTableReservationService.class));
		host.pump();
		// The service stops itself after the failed pull, and only then is the marker compared.
		until(() -> host.service(StartTableReservationService.class) == null);
		assertEquals(marker, state.getLastReservationTime());

		// Replaces the bad entry with a numeric reservationId and a reservationTime, which this
		// pull can store and forward.
		cloud.reservations.set(0, Map.of("reservationId", 77, "reservationTime", now));
		app.startService(new Intent(app, StartTableReservationService.class));
		until(() -> wt.subs().contains("a1111/s1310"));
		assertEquals(77, new JSONObject(wt.body("s1310").getString("tableReservationData")).getInt("reservationId"));
		// Long.MAX_VALUE as the cutoff makes every stored reservation count as old, so the one
		// just pulled is returned.
		assertEquals(77, new LocalTableReservationService(app).getOldTableReservations(Long.MAX_VALUE).get(0).getReservationId());
	}

	@Test
	public void orderSyncReportMailsTheOrdersADeviceHoldsDifferently() throws Exception {
		// A StringBuffer, because the SMTP thread appends to it while the test thread reads it in
		// until.
		StringBuffer mail = new StringBuffer();
		// Port 0 makes the ServerSocket bind a free port chosen by the system. The thread below
		// accepts exactly one connection, so only the first mail can be delivered.
		ServerSocket smtp = new ServerSocket(0);
		new Thread(() -> {
			try (Socket s = smtp.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				 PrintWriter out = new PrintWriter(s.getOutputStream())) {
				// A minimal SMTP dialogue. It sends a 220 greeting, then answers 250 to each
				// command and 354 to DATA, and collects mail lines until the lone "." line.
				out.print("220 x\r\n");
				out.flush();
				boolean data = false;
				// The flush in the loop update sends each reply before the next readLine. Without
				// it the client would wait forever for an answer.
				for (String l; (l = in.readLine()) != null; out.flush()) {
					if (data) {
						mail.append(l).append('\n');
						data = !l.equals(".");
						// In data mode an ordinary line gets no reply (an empty print). Only the
						// "." line switches data off and gets 250, so after DATA, "Subject: x" is
						// stored silently and "." is stored and then acknowledged.
						out.print(data ? "" : "250 x\r\n");
					} else {
						data = l.equals("DATA");
						out.print(data ? "354 x\r\n" : "250 x\r\n");
					}
				}
			} catch (Exception ignored) {
			}
		}).start();
		// Mail sending is pointed at the local server through these system properties.
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", "" + smtp.getLocalPort());
		Device wt = new Device("WT501");
		order("u1", "", false);
		app.startService(new Intent(app, OrderSyncReportService.class));
		until(() -> wt.subs().contains("a1034/s4041"));
		// The device answers with ordHashKey -1 for u1, which differs from what the server holds.
		// That puts order 7 into the mismatch report.
		wt.publish("g1", "a1034", "s4042", new JSONObject().put("ordUID", "u1").put("ordHashKey", "-1"));
		// The mail ends with ".\n" only once the DATA terminator has arrived, so the whole message
		// is in the buffer.
		until(() -> mail.toString().endsWith(".\n"));
		assertTrue(mail.toString(), mail.toString().contains("Mismatch Display Order : 7"));
		assertTrue(mail.toString().contains("Subject: Stand-in Restaurant - SS401 : Mismatch Order List"));

		// a report that cannot be mailed still ends the service
		until(() -> host.service(OrderSyncReportService.class) == null);
		// The local SMTP thread has already used its single accept, and the port now comes from
		// freePort, so this mail cannot be delivered.
		System.setProperty("mail.smtp.port", "" + AppHost.freePort());
		// Clears what the device has received, so the until below waits for a new s4041 request
		// and not the one from the first run.
		wt.got.clear();
		app.startService(new Intent(app, OrderSyncReportService.class));
		until(() -> wt.subs().contains("a1034/s4041"));
		wt.publish("g2", "a1034", "s4042", new JSONObject().put("ordUID", "u1").put("ordHashKey", "-1"));
		until(() -> host.service(OrderSyncReportService.class) == null);
		// Removes the port property so later tests do not inherit a port with nothing listening.
		System.clearProperty("mail.smtp.port");
	}

	@Test
	public void closeFollowsASuccessfulPushInTheSamePassAndWaitsOtherwise() throws Exception {
		String closed = ",orderStatus:'OD',syncFlagClosedOrder:'Y'";
		order("c", closed, true);
		order("p", closed, true);
		// Order f carries orderId 999 and its push fails. It keeps its closed sync flag, gets an
		// UNSYNC_DATA_LOG row and an error audit.
		order("f", closed + ",orderId:999", true);
		// A queued message still waiting for order p. Per the audit below, this unprocessed
		// message makes the close of p be skipped.
		ServerQueueMessageData m = new ServerQueueMessageData();
		m.setGmid("g1");
		m.setOrdUID("p");
		new ServerQueueMessageDBService(app).createMessage(m, new ArrayList<>(), "WT501", true);
		DatabaseManager.getInstance(app).getOrderCommentDBHandler().createRecord(
				new Gson().fromJson("{ordUID:'c',comment:'no salt',syncFlag:'Y'}", OrderCommentData.class));

		OrderListSyncResponse r = new CloudOrderSyncService(app).syncOrdersWithCloud(false);
		// Orders p and f are still pending after this pass, so the response reports more orders
		// waiting for sync.
		assertTrue(r.isOrderPending4Sync());
		assertEquals(1, cloud.orders.size());
		assertEquals("OD", cloud.orders.get(1001).get("orderStatus"));
		// Only c, whose push succeeded, had its closed sync flag cleared to N in the same pass. p
		// and f keep Y.
		assertEquals("c,N p,Y f,Y", q("SELECT ORD_UID, SYNC_FLAG_CLOSED_ORDER FROM ORDER_MASTER"));
		assertEquals("f,PO", q("SELECT ORD_UID, DATA_CODE FROM UNSYNC_DATA_LOG"));
		assertEquals("no salt", cloud.comments.get(1002).get("comment"));
		// The comment takes the cloud's id 1002 and has its local sync flag cleared.
		assertEquals("1002,N", q("SELECT COMMENT_ID, SYNC_FLAG FROM ORDER_COMMENT_MASTER"));
		assertTrue(audited("Z", "Already Closed Order 7 is synced with server."));
		assertTrue(audited("Z", "Order 7 Closing skipped as there is unprocessed messages"));
		assertTrue(audited("Z", "Order 7 Closing skipped because there was error while syncing order."));
	}

	@Test
	public void pulledOrdersAreReadByPositionAndANewRingerStatusGoesBackToTheCloud() throws Exception {
		// Map.of accepts at most 10 key-value pairs, and ten are given here. The HashMap copy
		// makes it mutable, so the eleventh field can be added with put and the sync can later
		// write the status back into it.
		Map<String, String> o = new HashMap<>(Map.of("orderId", "2001", "displayOrderId", "9", "orderUID", "r1", "orderStatus", "OCF",
				"orderDate", "" + now, "updatedAtCloud", "" + (now + 1), "guestUserPhone", "555", "tipAmt", "2.5", "pmtFlag", "P", "paymentStatus", "D"));
		o.put("orderNotifStatus", "NR");
		cloud.orders.put(2001, o);
		// An empty detail list is registered for order 2001, so the pull finds details for it,
		// just none.
		cloud.details.put(2001, new ArrayList<>());
		new CloudOrderSyncService(app).syncOrdersWithCloud(false);
		// The pulled values land in the expected columns. The cloud's NR notification status is
		// stored locally as RC, with its sync flag set to Y for the way back.
		assertEquals("r1,2001,9,OCF,555,2.5,D,RC,Y", q("SELECT ORD_UID, ORDER_ID, DISPLAY_ORDER_ID, ORDER_STATUS, PHONE_NUMBER, TIP_AMOUNT,"
				+ " PAYMENT_STATUS, ORDER_NOTIFICATION_STATUS, SYNC_FLAG_ORDER_NOTIF_STATUS FROM ORDER_MASTER"));
		new CloudOrderSyncService(app).syncOrdersWithCloud(false);
		// The second sync pushes the local RC status, and it shows up in the cloud's own order map
		// o.
		assertEquals("RC", o.get("orderNotifStatus"));
	}
}
