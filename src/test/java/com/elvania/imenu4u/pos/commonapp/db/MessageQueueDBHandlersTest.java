/*
 * Exercises the message-queue handlers and their deleted-row archive handlers against the
 * Robolectric application, following the steps the queue services take. setUp takes the four
 * handlers from the two database manager singletons and empties all four tables, so every count
 * and first-row check starts from nothing. publish writes a message row and then its per-device
 * link rows through link. ack copies a link into the deleted-links table before removing the live
 * link. The tests follow messages through publishing, processing, acknowledgement and archiving,
 * and then check paging offsets and ClientSocketDBHandler's update-or-insert contract.
 */
package com.elvania.imenu4u.pos.commonapp.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvania.imenu4u.pos.commonapp.common.db.MessageQueueDatabaseManager;
import com.elvania.imenu4u.pos.commonapp.db.addtionaldb.AdditionalDatabaseManager;
import com.elvania.imenu4u.pos.commonapp.db.addtionaldb.QueueMsgDeviceLinkDeletedDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.addtionaldb.ServerQueueMessageDeletedDBHandler;
import com.elvania.imenu4u.pos.commonapp.vo.ClientSocketData;
import com.elvania.imenu4u.pos.commonapp.vo.QueueMessageDeviceLinkData;
import com.elvania.imenu4u.pos.commonapp.vo.ServerQueueMessageData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

/** The queue steps as ServerQueueMessageDBService / ServerQueueDeletedMessageDBService run them. */
@RunWith(RobolectricTestRunner.class)
public class MessageQueueDBHandlersTest {
    /**
     * One minute in milliseconds. Created times and cutoffs below are now minus whole multiples of
     * it.
     */
    private static final long MIN = 60000L;
    /**
     * Fixed once per test instance, so every created time, deleted time and cutoff in a test is
     * measured from the same instant.
     */
    private final long now = System.currentTimeMillis();
    private ServerQueueMessageDBHandler msgs;
    private QueueMsgDeviceLinkDBHandler links;
    private ServerQueueMessageDeletedDBHandler deletedMsgs;
    private QueueMsgDeviceLinkDeletedDBHandler deletedLinks;

    @Before
    public void setUp() {
        MessageQueueDatabaseManager mq = MessageQueueDatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        AdditionalDatabaseManager add = AdditionalDatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        msgs = mq.getServerQueueMessageDBHandler();
        links = mq.getQueueMsgDeviceLinkDBHandler();
        deletedMsgs = add.getServerQueueMessageDeletedDBHandler();
        deletedLinks = add.getQueueMsgDeviceLinkDeletedDBHandler();
        // The handlers come from singletons, so leftover rows could otherwise reach the next test;
        // the exact counts below depend on these four tables being empty.
        msgs.deleteAllRecords();
        links.deleteAllRecords();
        deletedMsgs.deleteAllRecords();
        deletedLinks.deleteAllRecords();
    }

    /**
     * Stores a message with a fixed action, an ordUID of "ord-" plus the gmid and deleted flag
     * "N", and returns the id from createRecord. When dbLink is true it adds an "SS1" link of node
     * type "DN", then one "LN" link per device. For example, publish("g1", ..., true, "WT1",
     * "OM1") gives three links.
     */
    private int publish(String gmid, String type, long created, boolean dbLink, String... devices) {
        ServerQueueMessageData m = new ServerQueueMessageData();
        m.setGmid(gmid);
        m.setMessageType(type);
        m.setAction("a1034");
        m.setOrdUID("ord-" + gmid);
        m.setMessage("{\"b\":{}}");
        m.setCreatedTime(created);
        m.setDeletedFlag("N");
        // This id is what getServerQueueMessageDataByMsgId, deleteMessage and getMessagesToDelete
        // later use to identify the message.
        int id = msgs.createRecord(m);
        if (dbLink)
            link(gmid, "SS1", "DN");
        for (String device : devices)
            link(gmid, device, "LN");
        return id;
    }

    /**
     * Every new link starts with status "C". Moving it to "P" through updateLinkStatus is what
     * takes a message off the pub-to-process query.
     */
    private int link(String gmid, String deviceId, String nodeType) {
        QueueMessageDeviceLinkData l = new QueueMessageDeviceLinkData();
        l.setGmid(gmid);
        l.setDeviceId(deviceId);
        l.setNodeType(nodeType);
        l.setLinkStatus("C");
        l.setCreatedTime(now);
        l.setDeletedFlag("N");
        return links.createRecord(l);
    }

    /** ServerQueueMessageDBService.deleteLink */
    private void ack(String gmid, String deviceId) {
        // The lookup returns null when the gmid and device pair has no link, so acking the same
        // pair twice would throw a NullPointerException on the next line.
        QueueMessageDeviceLinkData l = links.getQueueMessageDeviceLinkDataByDeviceId(gmid, deviceId);
        l.setDeletedFlag("Y");
        l.setDeletedTime(now);
        // The archive copy is inserted and checked for a positive id before the live row is
        // deleted by its link id, so the link is in the archive before it leaves the queue.
        assertTrue(deletedLinks.createRecord(l) > 0);
        links.deleteLink(l.getDeviceLinkId());
    }

    @Test
    public void publishedMessageIsQueuedPerDeviceAndForTheDbNode() {
        // g1 is five minutes old and has the DB-node link plus WT1 and OM1. g2 is new and has only
        // WT1.
        publish("g1", "PM", now - 5 * MIN, true, "WT1", "OM1");
        publish("g2", "SM", now, false, "WT1");
        // SS1, WT1 and OM1.
        assertEquals(3, links.getLinkCount("g1"));

        // WT1 has both messages pending and is given g1, the older one. A device with no links
        // gets null.
        assertEquals("g1", msgs.getMessageToPublish("WT1").getGmid());
        assertNull(msgs.getMessageToPublish("WT9"));
        assertEquals(2, msgs.getUnsentMessageCount("WT1"));
        // With 2 as the second argument, only one of WT1's two pending messages is returned. g1 is
        // five minutes old and g2 was created now.
        assertEquals(1, msgs.getOlderUnsentMessagesOfDevice("WT1", 2).size());
        // The cutoff is two minutes ago. g1, created five minutes ago, falls before it and g2 does
        // not.
        assertEquals("g1", msgs.getUnsentMessagesOlderThan2Min(now - 2 * MIN).get(0).getGmid());
        assertTrue(links.isUnsentMessageExist("OM1"));
        // SS1 has a pending link too, but it is absent from this set, so the DN link is not
        // counted as a device waiting for messages.
        assertEquals(new HashSet<>(Arrays.asList("WT1", "OM1")), links.getDeviceIds4UnsentMessages());

        // Only g1 has the DN link, and it is the message returned. It carries the action and the
        // device link id needed for the status update below.
        ServerQueueMessageData pub = msgs.getPubMessageToProcess();
        assertEquals("g1", pub.getGmid());
        assertEquals("a1034", pub.getAction());
        assertEquals(new HashSet<>(Arrays.asList("ord-g1")), msgs.getUnProcessedOrderUIDs());
        // Once the DN link is "P", neither the message nor its order UID "ord-g1" is offered for
        // processing again.
        assertEquals(1, links.updateLinkStatus(pub.getDeviceLinkId(), "P"));
        assertNull(msgs.getPubMessageToProcess());
        assertTrue(msgs.getUnProcessedOrderUIDs().isEmpty());

        // the nightly close: handlers reopen the database
        MessageQueueDatabaseManager.closeAdditionalDatabaseConnection();
        // The handler obtained before the close still answers, and g2 is still stored.
        assertTrue(msgs.isMessageExist("g2"));
    }

    @Test
    public void ackMovesLinkAndCleanUpMovesMessagesWithoutLinks() {
        // g1 is five minutes old with two device links, and its row id is kept for the archive
        // steps. g2 is new and has no links.
        int id = publish("g1", "SM", now - 5 * MIN, false, "WT1", "OM1");
        publish("g2", "SM", now, false);
        ack("g1", "WT1");
        // g2 was never linked to WT1, so after the ack WT1 has nothing to publish. Publishing
        // follows the link rows, not the message rows.
        assertNull(links.getQueueMessageDeviceLinkDataByDeviceId("g1", "WT1"));
        assertNull(msgs.getMessageToPublish("WT1"));
        // The archived link keeps its device id and the "Y" flag set in ack.
        QueueMessageDeviceLinkData moved = deletedLinks.getQMsgDeviceLinkDeletedListByGmId("g1").get(0);
        assertEquals("WT1", moved.getDeviceId());
        assertEquals("Y", moved.getDeletedFlag());

        // The cutoff is one minute ago. g1 is older than that and g2 is newer.
        long cutoff = now - MIN;
        // Nothing is returned yet. g1 still has its OM1 link, and g2 has no links but is newer
        // than the cutoff.
        assertTrue(msgs.getMessagesToDelete(cutoff, 0).isEmpty());
        ack("g1", "OM1");
        assertEquals(0, links.getLinkCount("g1"));
        // Each delete candidate is a pair of the row id as a string and the gmid.
        assertArrayEquals(new String[]{String.valueOf(id), "g1"}, msgs.getMessagesToDelete(cutoff, 0).get(0));

        // ServerQueueDeletedMessageDBService.moveToServerQueueMessageDeletedTable + cleanUpMessages
        ServerQueueMessageData m = msgs.getServerQueueMessageDataByMsgId(id);
        // The flag and deleted time are set on the fetched row before it is copied, and the
        // archive reads them back as "Y".
        m.setDeletedFlag("Y");
        m.setDeletedTime(now);
        assertTrue(deletedMsgs.createRecord(m) > 0);
        // The live row is removed only after the archive insert has returned a positive id.
        msgs.deleteMessage(id);
        assertTrue(!msgs.isMessageExist("g1") && deletedMsgs.isMessageExists("g1"));
        // Offset 0 of the archive list returns the copy under the original messageQueueId.
        ServerQueueMessageData shown = deletedMsgs.getServerQueueMsgDeletedList(0).get(0);
        assertEquals(id, shown.getMessageQueueId());
        assertEquals("Y", shown.getDeletedFlag());
    }

    @Test
    public void pagesUseOffsets() {
        // Twelve messages, m0 to m11, share one created time and are all linked to WT1. Only m3 is
        // type CP; the rest are SM.
        for (int i = 0; i < 12; i++)
            publish("m" + i, i == 3 ? "CP" : "SM", now, false, "WT1");
        // The list starts with the last inserted message, and the argument is a row offset, not a
        // page number. In the order m11 down to m0, offset 10 lands on m1.
        assertEquals("m11", msgs.getServerQueueMsgList(0).get(0).getGmid());
        assertEquals("m1", msgs.getServerQueueMsgList(10).get(0).getGmid());
        // 11 of the 12 are SM. An offset past the end returns an empty list, not null.
        assertEquals(11, msgs.getUnsentSMTypeMessages(0).size());
        assertTrue(msgs.getUnsentSMTypeMessages(100).isEmpty());
    }

    @Test
    public void clientSocketUpdateMatchesDeviceIdElseCallerInserts() {
        // This handler is built directly instead of coming from a database manager.
        ClientSocketDBHandler sockets = new ClientSocketDBHandler();
        sockets.deleteAllRecords();
        ClientSocketData d = new ClientSocketData();
        d.setDeviceId("WT1");
        d.setUserName("Ann");
        // An update for an unknown device id changes zero rows. That result tells the caller to
        // insert with createRecord.
        assertEquals(0, sockets.updateRecord(d));
        int localId = sockets.createRecord(d);
        d.setUserName("Bob");
        // The update matches by device id, so renaming the stored device changes one row.
        assertEquals(1, sockets.updateRecord(d));
        // The disconnect time is keyed by the local id that createRecord returned, not by the
        // device id.
        assertEquals(1, sockets.updateDisconnectTime(localId, 99L));
        ClientSocketData stored = sockets.getClientSocketList().get(0);
        assertEquals(localId, stored.getLocalDbId());
        assertEquals(99L, stored.getDisConnectedTime());
        // The device-node view reports the user name as the device name.
        assertEquals("Bob", sockets.getDeviceNodes().get(0).getDeviceName());
        sockets.deleteRecordByDeviceId("WT1");
        assertTrue(sockets.getClientSocketList().isEmpty());
    }
}
