/*
 * Tests of jobs driven by FCM data messages and alarms on an activated app from ActivatedApp. They
 * cover message table upload and purge, device unregistering, audit health checks, the unsynced
 * data monitor, deactivation, data sync start-up and alarm recovery. fcm delivers one message to a
 * newly built iServe4uFirebaseMessagingService and pumps the host. The tests then wait with until
 * on table counts, files uploaded to the cloud, audits or service state. Live queue rows are
 * counted in MessageQueueDatabase and deleted ones in POSAdditionalDataBase, so a message moving
 * between the tables shows up as one count falling and the other rising.
 */
package com.elvania.syncserver.common.and.service;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.os.Bundle;

import com.elvania.imenu4u.pos.commonapp.common.util.DateUtil;
import com.elvania.imenu4u.pos.commonapp.db.MessageQueueDatabase;
import com.elvania.imenu4u.pos.commonapp.db.RestaurantAppDataBase;
import com.elvania.imenu4u.pos.commonapp.db.addtionaldb.POSAdditionalDataBase;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalAppService;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalUnSyncDataLogService;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.imenu4u.pos.commonapp.vo.ServerQueueMessageData;
import com.elvania.syncserver.ActivatedApp;
import com.elvania.syncserver.localsync.and.POSSyncServer;
import com.elvania.syncserver.localsync.and.POSSyncServerABGService;
import com.elvania.syncserver.localsync.localservice.LocalClientSocketDataService;
import com.elvania.syncserver.localsync.mediators.UserMediator;
import com.elvania.syncserver.localsync.service.AuditDataSyncService;
import com.elvania.syncserver.localsync.service.ServerQueueDeletedMessageDBService;
import com.elvania.syncserver.localsync.service.ServerQueueMessageDBService;
import com.elvania.syncserver.localsync.vo.ClientSocketDataExt;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

public class BackgroundJobsTest extends ActivatedApp {

	private static final String MSGS = "SERVER_QUEUE_MSG_MASTER", LINKS = "QUEUE_MSG_DEVICE_LINK_MASTER",
			DEL_MSGS = "SERVER_QUEUE_MSG_DELETED_MASTER", DEL_LINKS = "QUEUE_MSG_DEVICE_LINK_DELETED_MASTER";

	private long live(String table) {
		// Counts rows of a live queue table (MSGS or LINKS) in MessageQueueDatabase.
		return DatabaseUtils.queryNumEntries(MessageQueueDatabase.getDatabase(), table);
	}

	private long deleted(String table) {
		// Counts rows of a deleted-side table (DEL_MSGS or DEL_LINKS), which live in
		// POSAdditionalDataBase.
		return DatabaseUtils.queryNumEntries(POSAdditionalDataBase.getDatabase(), table);
	}

	private boolean uploaded(String part) {
		// True if any file name uploaded to the cloud contains `part`, for example "_msg" or
		// "_trans_data.zip".
		return cloud.files.keySet().stream().anyMatch(n -> n.contains(part));
	}

	/** An FCM data message for this facility (201 in the stand-in). */
	private void fcm(String subAction, String msg) {
		// The sub-action goes under _subAction. The payload is the facility prefix followed by
		// '#'-separated key=value fields.
		Bundle data = new Bundle();
		data.putString("_subAction", subAction);
		data.putString("carrierAppQueueMsg", "facId=201#" + msg);
		Robolectric.buildService(iServe4uFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
		host.pump();
	}

	@Test
	public void messageTablesAreUploadedPurgedAndDevicesUnregistered() throws Exception {
		// g1 waits for WT5; g2 was acknowledged and moved to the deleted tables
		ServerQueueMessageDBService queue = new ServerQueueMessageDBService(app);
		// After the loop, id holds g2's id, since g2 is created last. That is the message moved to
		// the deleted tables below.
		int id = 0;
		for (String gmid : new String[]{"g1", "g2"}) {
			ServerQueueMessageData m = new ServerQueueMessageData();
			m.setGmid(gmid);
			m.setMessageType("SM");
			m.setMessage("{}");
			id = queue.createMessage(m, new ArrayList<>(List.of("WT5")), "", false);
		}
		queue.deleteLink("g2", "WT5");
		new ServerQueueDeletedMessageDBService(app).moveToServerQueueMessageDeletedTable(id);
		// A socket record for WT5, so the later unregister can be seen by the record disappearing.
		ClientSocketDataExt socket = new ClientSocketDataExt();
		socket.setDeviceId("WT5");
		new LocalClientSocketDataService(app).createOrUpdateClientSocketData(socket);

		// Today's date in the CSV export format with deleteFlag=N. This uploads the message data
		// and _trans_data.zip but keeps the one deleted message row.
		fcm("s1304", "date=" + DateUtil.getSimpleDateFormatForExportCSV(app).format(new Date()) + "#deleteFlag=N");
		until(() -> uploaded("_msg"));
		assertTrue(uploaded("_trans_data.zip"));
		assertEquals(1, deleted(DEL_MSGS));

		// The trigger time is taken before firing, so the check below shows the run left the
		// eodJob alarm schedule unchanged.
		long next = alarm("eodJob").getTriggerAtMs();
		cloud.files.clear();
		fire("eodJob");
		// The end-of-day job uploads again and empties both deleted tables, but the two live
		// messages stay.
		until(() -> deleted(DEL_MSGS) + deleted(DEL_LINKS) == 0);
		assertTrue(uploaded("_msg"));
		assertEquals(2, live(MSGS));
		assertEquals(next, alarm("eodJob").getTriggerAtMs());
		nextAt("eodJob", "23:00");

		// objectType WT and objectId 5 name device WT5. Its remaining link to g1 moves to the
		// deleted links, and its socket record is removed.
		fcm("s1308", "objectType=WT#objectId=5");
		until(() -> live(LINKS) == 0 && !new LocalClientSocketDataService(app).getClientSocketDataMap().containsKey("WT5"));
		assertEquals(1, deleted(DEL_LINKS));

		// s1305 empties only the deleted links and leaves both live messages. s1306 then clears
		// the live messages.
		fcm("s1305", "");
		until(() -> deleted(DEL_LINKS) == 0);
		assertEquals(2, live(MSGS));
		fcm("s1306", "");
		until(() -> live(MSGS) == 0);
	}

	@Test
	public void auditSyncPostsAHealthCheckWithTheStoredAudits() throws Exception {
		fcm("s2181", "");
		// The audit sync service stops itself once it has posted. Only then are the cloud's audits
		// inspected.
		until(() -> host.service(AuditDataSyncService.class) == null);
		Map<String, String> health = cloud.audits.stream().filter(a -> "H".equals(a.get("auditType"))).findFirst().get();
		assertTrue(health.get("auditInfo"), health.get("auditInfo").startsWith("Health Message: ")
				&& health.get("auditInfo").contains("HTTP Server:Y"));
		assertTrue(cloud.audits.stream().anyMatch(a -> "Sync Server Started.".equals(a.get("auditInfo"))));
		// After a successful post the health audit is no longer stored locally.
		assertFalse("posted audits are removed", audited("H", "Health"));
	}

	@Test
	public void monitorAlarmReportsDataUnsyncedForOverAnHour() throws Exception {
		order("{ordUID:'o1',displayOrderId:7}", true);
		new LocalUnSyncDataLogService(app).createUnSyncDataLog("o1", "PO");
		ContentValues old = new ContentValues();
		// Backdates every UNSYNC_DATA_LOG row by 2 hours, so the push of order 7 counts as
		// unsynced for more than an hour.
		old.put("CREATED_TIME", System.currentTimeMillis() - 2 * 3600 * 1000L);
		RestaurantAppDataBase.getDatabase().update("UNSYNC_DATA_LOG", old, null, null);

		fire("mntUnSyncData");
		until(() -> audited("E", "Order push of order 7 not synced"));
		// The monitor reschedules itself about 2 hours (7200 s) ahead, allowing 60 s of slack.
		assertEquals(2 * 3600, (alarm("mntUnSyncData").getTriggerAtMs() - System.currentTimeMillis()) / 1000.0, 60);
	}

	@Test
	public void deactivateRequestSyncsOrdersAndDataThenStopsTheServer() throws Exception {
		long now = System.currentTimeMillis();
		order("{ordUID:'u1',displayOrderId:12,orderTime:" + now + ",updatedTime:" + now + ",totalAmount:12.5,orderStatus:'OP'}", true);
		fcm("s1309", "");
		// Waits for the deactivation, then pumps so the work that follows it also runs before the
		// checks.
		until(() -> !AndroidAppUtil.isDeviceActivated(app));
		host.pump();
		assertEquals("12", cloud.orders.values().iterator().next().get("displayOrderId"));
		assertTrue(uploaded("_trans_data.zip"));
		assertNull(host.service(POSSyncServerABGService.class));
		assertFalse(POSSyncServer.isSyncServerRunning());
		// Every one of these six alarms must be cancelled after deactivation.
		for (String action : new String[]{"iActDataSync", "mntUnSyncData", "iActAppLifeCycleStart", "iActAppLifeCycleStop", "iOrdSync", "eodJob"})
			assertNull(action, alarm(action));
	}

	@Test
	public void dataSyncStartedFromTheSplashScreenAlwaysSaysThatItStopped() throws Exception {
		// Collects every dtsyncstopped broadcast. Each start attempt below has to add exactly one.
		List<Intent> stopped = new ArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				stopped.add(i);
			}
		}, new IntentFilter("dtsyncstopped"), Context.RECEIVER_NOT_EXPORTED);
		// a run is still marked as running
		new LocalAppService(app).setDataUpdatedSyncServiceRunningTime(System.currentTimeMillis());
		// Even though the start is refused, the dtsyncstopped broadcast is sent and no
		// DataSyncService is left running.
		new PosServiceManager(app).startDataSyncService(true);
		host.pump();
		assertEquals(1, stopped.size());
		assertNull(host.service(DataSyncService.class));

		// the device is no longer activated
		new UserMediator(app).deactivateServer();
		// Refused again, this time because the device is not activated. The broadcast is still
		// sent, bringing the count to 2.
		new PosServiceManager(app).startDataSyncService(true);
		host.pump();
		assertEquals(2, stopped.size());
		assertNull(host.service(DataSyncService.class));
	}

	@Test
	public void fcmMessageRestartsMissingAlarmsAndNewTokenIsKept() throws Exception {
		PosServiceManager manager = new PosServiceManager(app);
		// Stops both alarms, so the FCM message below must find them missing, restart them and
		// audit that it did.
		manager.stopDataSyncServiceAlarm();
		manager.stopMessageDataCloudSyncServiceAlarm();
		fcm("s2607", "");
		assertTrue(manager.isDataSyncServiceAlarmRunning() && manager.isMessageDataCloudSyncServiceAlarmRunning());
		assertTrue(audited("M", "FCM onMessageReceived called."));
		assertTrue(audited("S", "Data Sync Service alarm was not running. Started it through FCM"));
		assertTrue(audited("S", "EOD Job service alarm was not running"));

		// A new FCM token is stored in the app config as its GCM server key.
		Robolectric.buildService(iServe4uFirebaseMessagingService.class).create().get().onNewToken("token-2");
		assertEquals("token-2", RestoAppCache.getAppConfig(app).getGcmServerKey());
	}
}
