/*
 * Checks how the server processes incoming device messages. Stored publishes run in turn through
 * IncomingSyncMessageProcessor: an order sync stores the order, a hash-key message is broadcast
 * locally as "hshKeyRecvd", and a message that fails is left pending without being retried.
 * Commands addressed to the server are forwarded only to the devices they concern.
 */
package com.elvania.syncserver.localsync.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvania.imenu4u.pos.commonapp.localservice.LocalOrderService;
import com.elvania.imenu4u.pos.commonapp.vo.QueueMessageDeviceLinkData;
import com.elvania.imenu4u.pos.commonapp.vo.ServerQueueMessageData;
import com.elvania.syncserver.ActivatedApp;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

public class IncomingSyncMessageProcessorTest extends ActivatedApp {

	@Test
	public void storedMessagesAreProcessedOnceAndAFailureIsNotRetried() throws Exception {
		ServerQueueMessageDBService queue = new ServerQueueMessageDBService(app);
		// m1 fails right after m2 went through
		String[][] msgs = {{"m2", "a6001", "s6008", "{\"ordUID\":\"o1\",\"ordData\":\"{\\\"ordUID\\\":\\\"o1\\\",\\\"displayOrderId\\\":3}\"}"},
				{"m1", "a1034", "s003", "{}"},
				{"m3", "a1034", "s4042", "{\"ordUID\":\"o1\",\"ordHashKey\":\"k1\"}"}};
		// Stores each message as a PM from WT5 with no target devices; the true flag marks it as
		// one for the server itself to process.
		for (String[] m : msgs) {
			ServerQueueMessageData data = new ServerQueueMessageData();
			data.setGmid(m[0]);
			data.setMessageType("PM");
			data.setAction(m[1]);
			data.setSubAction(m[2]);
			data.setFromDeviceId("WT5");
			data.setMessage(frame("WT5", "*", "PM", m[0], m[1], m[2], new JSONObject(m[3])).toString());
			queue.createMessage(data, new ArrayList<>(), "WT5", true);
		}
		List<Intent> keys = new ArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				keys.add(i);
			}
		}, new IntentFilter("hshKeyRecvd"));

		IncomingSyncMessageProcessor.getInstance(app).addToQueueToProcess();
		// Done once a key broadcast has arrived and no stored publish is left to process.
		until(() -> !keys.isEmpty() && queue.getPubMessageToProcess() == null);
		assertEquals("o1 k1 WT5", keys.get(0).getStringExtra("ordUID") + " " + keys.get(0).getStringExtra("ordHashKey")
				+ " " + keys.get(0).getStringExtra("fromDeviceId"));
		assertEquals(3, new LocalOrderService(app).getOrderDataByOdUID("o1").getDisplayOrderId());
		List<QueueMessageDeviceLinkData> left = queue.getQueueMsgDeviceLinkList();
		// Only m1's link remains, with status P: the failed message was left as it was and not
		// processed again.
		assertEquals(1, left.size());
		assertEquals("m1 P", left.get(0).getGmid() + " " + left.get(0).getLinkStatus());
	}

	@Test
	public void commandsReachOnlyTheDevicesTheyName() throws Exception {
		Device wt = new Device("WT5"), wt2 = new Device("WT502"), om = new Device("OM3");
		wt.send(frame("WT5", "SS", "CD", "c1", "a1034", "s2588", new JSONObject().put("ordUID", "o9")));
		// The order command s2588 from the waiter is forwarded to the order manager.
		assertEquals("o9", om.body("s2588").getString("ordUID"));
		// waiterId 502 routes s6051 to WT502 only.
		om.send(frame("OM3", "SS", "CD", "c2", "a1040", "s6051", new JSONObject().put("waiterId", 502)));
		wt2.await("SM", "s6051");
		host.run(300);
		// WT5 gets no SM at all, and neither command reaches a device it does not name.
		assertNull(wt.find("SM", null));
		assertNull(wt2.find("SM", "s2588"));
		assertNull(om.find("SM", "s6051"));
	}
}
