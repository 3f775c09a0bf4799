/*
 * Feeds CommonIncomingSyncMessageProcessor order, order-line, payment-list and comment messages as
 * a device would send them, then reads the restaurant database to check each row was stored once
 * and is listed for the cloud sync. An anonymous subclass turns the queueing, command and CF hooks
 * into no-ops, so only the processCloudSyncMessage and processMessage paths run. Later steps send
 * a line with recalcTotals and a payment-pending message against the same order "o1".
 */
package com.elvania.imenu4u.pos.commonapp.syncclient.service;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Handler;

import com.elvania.common.util.AppUtil;
import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalPartialPaymentService;
import com.elvania.syncserver.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonIncomingSyncMessageProcessorTest {

	/**
	 * Puts the Gson text under the given key beside ordUID "o1", so every message in the test
	 * targets that one order.
	 */
	private static JSONObject body(String key, String gsonText) throws Exception {
		return new JSONObject().put("ordUID", "o1").put(key, gsonText);
	}

	@Test
	public void orderLinePaymentAndNoteFromADeviceAreStoredForTheCloudSync() throws Exception {
		// Clears the static singletons a previous test's application left, so
		// DatabaseManager.getInstance below builds a database for this application.
		AppHost.reset();
		Application app = RuntimeEnvironment.getApplication();
		DatabaseManager db = DatabaseManager.getInstance(app);
		// The three overrides do nothing, which keeps background queue work and the other message
		// kinds out of what is checked.
		CommonIncomingSyncMessageProcessor processor = new CommonIncomingSyncMessageProcessor(app) {
			public void addToQueueToProcess() { }
			public void processCmdMessage(JSONObject b, String a, String s, String f, String g) { }
			public void processCFMessage(JSONObject b, String a, String s, Handler h) { }
		};

		// First version of the order with totalAmount 10; the next message sends 12 for the same
		// ordUID.
		processor.processCloudSyncMessage(body("ordData", "{\"ordUID\":\"o1\",\"displayOrderId\":7,\"totalAmount\":10}"), "s6008", "WT5");
		// The same order again (changed): updated, not added twice.
		processor.processCloudSyncMessage(body("ordData", "{\"ordUID\":\"o1\",\"displayOrderId\":7,\"totalAmount\":12}"), "s6008", "WT5");
		processor.processCloudSyncMessage(body("ordDetailData",
				"{\"ordUID\":\"o1\",\"ordDetailUID\":\"d1\",\"menuId\":5,\"menuQuantity\":2,\"price\":4}"), "s6009", "WT5");
		processor.processCloudSyncMessage(body("listPmt", "[{\"pptUID\":\"p1\",\"ordUID\":\"o1\",\"amount\":5}]"), "s6017", "WT5");
		processor.processCloudSyncMessage(body("commentData", "{\"ordUID\":\"o1\",\"comment\":\"no onions\"}"), "s6018", "WT5");

		// One order row holding 12 shows the second message updated the first one; a single entry
		// from getOrderList4Sync shows it is waiting for the cloud sync.
		assertEquals(1, db.getOrderDBHandler().getAllOrders().size());
		assertEquals(12f, db.getOrderDBHandler().getOrderData("o1").getTotalAmount(), 0.001f);
		assertEquals(1, db.getOrderDBHandler().getOrderList4Sync().size());
		assertEquals("d1", db.getOrderDetailDBHandler().getOrderDetailList4SyncProcess("o1").get(0).getOrdDetailUID());
		assertEquals(1, new LocalPartialPaymentService(app).getAllPartialPaymentList4Order("o1").size());
		assertTrue(AppUtil.getValAtIndex(new LocalPartialPaymentService(app).getAllNotSyncedPartialPmtList2PostCloud(true), 1).contains("p1"));
		assertEquals(1, db.getOrderCommentDBHandler().getOrderCommentList2Sync2Cloud().size());

		// A line sent with recalcTotals: the order total follows its lines (2 x 4).
		processor.processCloudSyncMessage(body("ordDetailData",
				"{\"ordUID\":\"o1\",\"ordDetailUID\":\"d1\",\"menuId\":5,\"menuQuantity\":2,\"price\":4}").put("recalcTotals", true), "s6009", "WT5");
		// Line d1 gives 2 x 4 = 8, which replaces the 12 from the order message, so the stored
		// total is worked out from the lines when recalcTotals is set.
		assertEquals(8f, db.getOrderDBHandler().getOrderData("o1").getTotalAmount(), 0.001f);

		// A device marked the order payment pending (a1022/s4045).
		processor.processMessage(new JSONObject().put("listOrdUID", "[\"o1\"]"), "a1022", "s4045", "OM3");
		// The order ids come as JSON array text under listOrdUID, and the flag is stored as "Y".
		assertEquals("Y", db.getOrderDBHandler().getOrderData("o1").getPaymentPendingFlag());
	}
}
