/*
 * Checks the server's outgoing queue for one order-manager device, OM3, fed by waiter WT5's
 * publishes. Messages go to a device one at a time, each waiting for the previous acknowledgement.
 * Unsent ones are resent on reconnect unless the device connects after a login, in which case they
 * are dropped. A duplicate gmid is stored once, and the per-minute job resends unsent messages and
 * removes old acknowledged ones.
 */
package com.elvania.syncserver.localsync.and;

import android.database.DatabaseUtils;

import com.elvania.imenu4u.pos.commonapp.db.MessageQueueDatabase;
import com.elvania.imenu4u.pos.commonapp.db.addtionaldb.AdditionalDatabaseManager;
import com.elvania.imenu4u.pos.commonapp.vo.ServerQueueMessageData;
import com.elvania.syncserver.ActivatedApp;
import com.elvania.syncserver.localsync.service.ServerQueueMessageDBService;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.*;

public class SyncServerMessageProcessorTest extends ActivatedApp {
	private ServerQueueMessageDBService queue;
	private Device wt;

	@Before
	public void devices() throws Exception {
		queue = new ServerQueueMessageDBService(app);
		wt = new Device("WT5");
	}

	private void publish(String g) throws Exception {
		wt.publish(g, "a1040", "s6045", null);
	}

	private static long count(Device d, String m) {
		// Counts received frames whose header type h.m equals m.
		return d.got.stream().filter(x -> m.equals(x.optJSONObject("h").optString("m"))).count();
	}

	/** Publishes g while OM3 is away, then OM3 comes back. */
	private Device publishWhileAway(Device om, String g, boolean afterLogin) throws Exception {
		// Closes OM3, publishes g so it stays queued for the absent device, then reconnects OM3,
		// after a login when afterLogin is true.
		om.close();
		publish(g);
		assertEquals(1, queue.getUnsentMessageCount("OM3"));
		return new Device("OM3", afterLogin);
	}

	@Test
	public void oneMessageAtATimeAndUnsentOnesOnReconnectUnlessConnectedAfterLogin() throws Exception {
		Device om = new Device("OM3");
		om.autoAck = false;
		publish("g1");
		publish("g2");
		om.await("SM", "g1");
		// 300 ms without g2 shows the second message waits for g1's SA.
		host.run(300);
		assertNull(om.find("SM", "g2"));
		om.ack("g1", "SA");
		om.await("SM", "g2");
		om.ack("g2", "SA");

		om = publishWhileAway(om, "g3", false);
		om.await("SM", "g3");
		om = publishWhileAway(om, "g4", true);
		// After a post-login connect, the queued link is moved to the deleted-links table instead
		// of being sent; g4 must then never arrive.
		until(() -> queue.getUnsentMessageCount("OM3") == 0);
		assertTrue(AdditionalDatabaseManager.getInstance(app).getQueueMsgDeviceLinkDeletedDBHandler()
				.getQMsgDeviceLinkDeletedListByGmId("g4").stream().anyMatch(l -> "OM3".equals(l.getDeviceId())));
		host.run(300);
		assertNull(om.find("SM", "g4"));
	}

	@Test
	public void duplicateGmIdStoredOnceAndTheMinuteJobResendsAndCleansUp() throws Exception {
		Device om = new Device("OM3");
		publish("g1");
		om.await("SM", "g1");
		until(() -> queue.getQueueMsgDeviceLinkList().isEmpty());
		wt.send(frame("WT5", "*", "PM", "g1", "a1040", "s6045", null));
		// The repeated g1 is acknowledged again, making a second PA, but the master table still
		// holds one g1 row.
		until(() -> count(wt, "PA") == 2);
		assertEquals(1, DatabaseUtils.longForQuery(MessageQueueDatabase.getDatabase(), "SELECT COUNT(*) FROM SERVER_QUEUE_MSG_MASTER WHERE GMID = ?", new String[]{"g1"}));

		ServerQueueMessageData unsent = new ServerQueueMessageData();
		unsent.setGmid("g2");
		unsent.setMessageType("SM");
		unsent.setMessage(frame("SS401", "OM3", "SM", "g2", "a1034", "s6048", null).toString());
		// Queues g2 for OM3 without sending it, and ages g1's row by 120,000 ms so the minute job
		// treats it as old.
		queue.createMessage(unsent, new ArrayList<>(Collections.singletonList("OM3")), "SS401", false);
		MessageQueueDatabase.getDatabase().execSQL("UPDATE SERVER_QUEUE_MSG_MASTER SET CREATED_TIME = CREATED_TIME - ? WHERE GMID = ?",
				new Object[]{120000, "g1"});
		SyncServerMessageProcessor.getInstance(app).job2SendUnsentMessages.run();
		om.await("SM", "g2");
		// The job delivers g2 and removes g1's queue row, while g1 still counts as existing and g2
		// keeps its row.
		assertEquals(0, queue.getMessageQueueId("g1"));
		assertTrue(queue.isMessageExist("g1") && queue.getMessageQueueId("g2") > 0);

		wt.send(frame("WT5", "*", "PM", "g1", "a1040", "s6045", null));
		// A third publish of g1 is acknowledged but neither re-queued nor delivered, so OM3 ends
		// with only the two SM frames, g1 and g2.
		until(() -> count(wt, "PA") == 3);
		host.run(300);
		assertEquals(0, queue.getMessageQueueId("g1"));
		assertEquals(2, count(om, "SM"));
	}
}
