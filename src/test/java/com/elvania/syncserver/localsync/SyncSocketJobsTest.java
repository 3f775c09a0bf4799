/*
 * Checks the three message kinds a device sends over the local sync socket. A publish (PM) is
 * queued and delivered to the other device as SM until acknowledged. A checkpoint (CP) is
 * acknowledged to the sender and handed on to the target. A command to the server (CD) is answered
 * with the device list. Any message from an order manager also marks the order manager active.
 */
package com.elvania.syncserver.localsync;

import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.syncserver.ActivatedApp;
import com.elvania.syncserver.localsync.service.ServerQueueMessageDBService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;

public class SyncSocketJobsTest extends ActivatedApp {

	@Test
	public void publishCheckpointAndCommandFromADevice() throws Exception {
		ServerQueueMessageDBService queue = new ServerQueueMessageDBService(app);
		Device wt = new Device("WT5"), om = new Device("OM3");
		// With automatic acknowledgement off, queue rows for OM3 stay until the test acknowledges
		// them itself.
		om.autoAck = false;

		wt.publish("g1", "a1040", "s6045", new JSONObject().put("x", 1));
		JSONObject sm = om.await("SM", "g1");
		assertEquals("s6045", sm.getJSONObject("h").getString("s"));
		assertEquals(1, sm.getJSONObject("b").getInt("x"));
		assertTrue(queue.isMessageExist("g1"));
		assertEquals(1, queue.getUnsentMessageCount("OM3"));
		om.ack("g1", "SA");
		until(() -> queue.getQueueMsgDeviceLinkList().isEmpty());

		// A CP to OM3: the sender gets CA, OM3 gets SC, and OM3's SCA empties its unsent count.
		wt.send(frame("WT5", "OM3", "CP", "g2", "a1034", "s6000", null));
		wt.await("CA", "g2");
		om.await("SC", "g2");
		om.ack("g2", "SCA");
		until(() -> queue.getUnsentMessageCount("OM3") == 0);

		wt.send(frame("WT5", "SS", "CD", "g3", "a1034", "s4043", null));
		wt.await("CDA", "g3");
		// The s4043 command is answered with s4040, whose listDevices holds the connected devices
		// in order, including the server's own SS401.
		JSONArray devices = new JSONArray(wt.body("s4040").getString("listDevices"));
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < devices.length(); i++)
			ids.append(devices.getJSONObject(i).getString("deviceId")).append(' ');
		assertEquals("OM3 SS401 ", ids.toString());

		// any message an order manager publishes marks the order manager active
		assertFalse(RestoAppCache.getAppState(app).isOrderManagerActivated());
		om.publish("g4", "a1034", "s6000", null);
		assertTrue(RestoAppCache.getAppState(app).isOrderManagerActivated());
	}
}
