/*
 * Exercises the sync server's system jobs under Robolectric: the boot and package-replaced
 * broadcasts, the lifecycle start and stop alarms, the required-services check, the read-only
 * content providers, sync requests parsed by RestoAppSyncProcessor, and the self-stop of
 * MessageDataCloudSyncService. Each test starts from the activated app that the base class
 * prepares. Results are read back through scheduled alarms, the device audit table, the databases
 * and Robolectric shadows. Alarm checks compare trigger times with the current clock in minutes,
 * so they assume little real time passes between scheduling and checking.
 */
package com.elvania.syncserver.common.and.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.common.db.MessageQueueDatabaseManager;
import com.elvania.imenu4u.pos.commonapp.db.MessageQueueDatabase;
import com.elvania.imenu4u.pos.commonapp.db.RestaurantAppDataBase;
import com.elvania.imenu4u.pos.commonapp.db.addtionaldb.POSAdditionalDataBase;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalAppService;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.syncserver.ActivatedApp;
import com.elvania.syncserver.localsync.and.POSSyncServer;
import com.elvania.syncserver.localsync.and.POSSyncServerABGService;
import com.elvania.syncserver.localsync.mediators.AppMediator;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SystemJobsTest extends ActivatedApp {

	/**
	 * The app-version provider URI; its single state row carries the IS_APP_UPDATE column read
	 * after an upgrade.
	 */
	private static final String STATE = "content://com.elvania.syncserver.appversion.provider/AppVersionProvider";
	/**
	 * MIN is one minute in milliseconds, and DAY is 1440 minutes, or 86,400,000 ms. DAY is used to
	 * age rows past the seven-day cleanup window.
	 */
	private static final long MIN = 60000, DAY = 1440 * MIN;

	/**
	 * Queries a content URI with no projection, selection or sort order; the caller must close the
	 * returned cursor.
	 */
	private Cursor query(String uri) {
		return app.getContentResolver().query(Uri.parse(uri), null, null, null, null);
	}

	@Test
	public void stoppedServicesStartOnBootAndUpgradeClearsTheUpdateFlag() throws Exception {
		PosServiceManager manager = new PosServiceManager(app);
		manager.stopAllService();
		// Runs the queued service work so the stop has taken effect before the assertions.
		host.pump();
		// the "ssStopService" start stops the running service
		assertNull(host.service(POSSyncServerABGService.class));
		assertFalse(POSSyncServer.isSyncServerRunning());
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idles the main looper so the boot receiver runs and schedules its alarms before they are
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// Each of the six actions must have an alarm after boot; the action is passed as the
		// assertion message so a failure names the missing alarm.
		for (String action : new String[]{"iActAppLifeCycleStart", "iActAppLifeCycleStop", "iActDataSync", "iOrdSync", "mntUnSyncData", "eodJob"})
			assertNotNull(action, alarm(action));
		// A second pump lets the service started by the boot handling come up.
		host.pump();
		assertTrue(POSSyncServer.isSyncServerRunning());
		assertTrue(audited("R", "Device Started. Battery Level: "));

		// Sets the update flag and deactivates the order manager first, so the package-replaced
		// handling is seen both re-activating it and resetting IS_APP_UPDATE to 0.
		DatabaseManager.getInstance(app).getAppStateDBHandler().updateIsAppUpdateStatus(true);
		new AppMediator(app).updateOMActivationStatus(false);
		app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(RestoAppCache.getAppState(app).isOrderManagerActivated());
		try (Cursor state = query(STATE)) {
			state.moveToFirst();
			assertEquals(0, state.getInt(state.getColumnIndexOrThrow("IS_APP_UPDATE")));
		}
		assertTrue(audited("U", "App Upgraded to " + AndroidAppUtil.getAppVersionName(app)));
	}

	@Test
	public void lifecycleAlarmsClearOldRowsRestartTheServerAndCloseTheDatabases() throws Exception {
		// Both rows are stamped 8 days back, one day past the 7-day cutoff that the query at the
		// count check uses.
		ContentValues audit = new ContentValues(), request = new ContentValues();
		audit.put("AUDIT_TYPE", "D");
		audit.put("AUDIT_INFO", "stale");
		audit.put("CREATED_TIME", System.currentTimeMillis() - 8 * DAY);
		POSAdditionalDataBase.getDatabase().insert("DEVICE_AUDIT_MASTER", null, audit);
		request.put("START_TIME", System.currentTimeMillis() - 8 * DAY);
		RestaurantAppDataBase.getDatabase().insert("API_REQ_HISTORY_MASTER", null, request);
		// Cancels the data-sync alarm so the one read after the lifecycle start can only be the
		// one that start scheduled.
		new PosServiceManager(app).stopDataSyncServiceAlarm();
		// Keeps the current service instance so a different instance afterwards proves the server
		// was restarted, not left running.
		POSSyncServerABGService server = host.service(POSSyncServerABGService.class);

		fire("iActAppLifeCycleStart");
		assertFalse(audited("D", "stale"));
		assertEquals(0, DatabaseUtils.queryNumEntries(RestaurantAppDataBase.getDatabase(), "API_REQ_HISTORY_MASTER", "START_TIME < ?",
				new String[]{"" + (System.currentTimeMillis() - 7 * DAY)}));
		assertNotSame(server, host.service(POSSyncServerABGService.class));
		assertTrue(POSSyncServer.isSyncServerRunning());
		// The rescheduled data-sync alarm must sit about 15 minutes ahead, within half a minute;
		// for example, a trigger of now + 900,000 ms gives 15.0.
		assertEquals(15, (alarm("iActDataSync").getTriggerAtMs() - System.currentTimeMillis()) / (double) MIN, 0.5);
		nextAt("iActAppLifeCycleStart", "01:00");

		// Opening the message-queue manager makes all three databases open, so the stop alarm is
		// seen closing every one of them.
		MessageQueueDatabaseManager.getInstance(app);
		SQLiteDatabase[] open = {RestaurantAppDataBase.getDatabase(), MessageQueueDatabase.getDatabase(), POSAdditionalDataBase.getDatabase()};
		fire("iActAppLifeCycleStop");
		for (SQLiteDatabase db : open)
			assertFalse(db.isOpen());
		assertTrue(audited("L", "AppLifecycleStopService is started"));
		nextAt("iActAppLifeCycleStop", "00:30");
	}

	@Test
	public void providersHandOutConfigAndStateRowsReadOnly() {
		ContentResolver resolver = app.getContentResolver();
		Uri config = Uri.parse("content://com.elvania.syncserver.appconfig.provider/AppConfigsProvider/any");
		try (Cursor c = resolver.query(config, null, null, null, null); Cursor s = query(STATE)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals(201, c.getInt(c.getColumnIndexOrThrow("FACILITY_ID")));
			assertEquals(1, s.getCount());
		}
		assertEquals("vnd.android.cursor.dir/AppConfigsProvider", resolver.getType(config));
		assertNull(query("content://com.elvania.syncserver.appversion.provider/Other"));
		assertEquals(0, resolver.update(Uri.parse(STATE), new ContentValues(), null, null));
		assertEquals(0, resolver.delete(config, null, null));
		try {
			resolver.insert(config, new ContentValues());
			fail();
		} catch (SQLiteException expected) {
		}
	}

	@Test
	public void missingLifecycleAlarmsAndStalePollingAreRestarted() {
		PosServiceManager manager = new PosServiceManager(app);
		// Empties the audit table so the "S" audits checked below can only come from this check.
		POSAdditionalDataBase.getDatabase().delete("DEVICE_AUDIT_MASTER", null, null);
		manager.stopAppLifecycleStopServiceAlarm();
		manager.stopMonitorUnsyncDataServiceAlarm();
		// A last poll 2 minutes ago must not count as stale, while 3 minutes ago further down
		// does; the threshold lies between those two values.
		new LocalAppService(app).updateLastPollingTime(System.currentTimeMillis() - 2 * MIN);
		manager.checkRequiredServicesIsRunning();
		// The restored start alarm has a trigger time that is already past, while the stop alarm
		// gets its next 00:30 slot.
		assertTrue(alarm("iActAppLifeCycleStart").getTriggerAtMs() < System.currentTimeMillis());
		nextAt("iActAppLifeCycleStop", "00:30");
		assertNotNull(alarm("mntUnSyncData"));
		assertTrue(audited("S", "App Lifecycle service was not running"));
		assertFalse(audited("S", "Order Polling"));

		new LocalAppService(app).updateLastPollingTime(System.currentTimeMillis() - 3 * MIN);
		manager.checkRequiredServicesIsRunning();
		assertTrue(audited("S", "Order Polling service was not running"));
		// Once polling counts as stale, the order-polling alarm is rescheduled about 10 minutes
		// out, within 0.1 minute.
		assertEquals(10, (alarm("iOrdSync").getTriggerAtMs() - System.currentTimeMillis()) / (double) MIN, 0.1);
	}

	@Test
	public void fcmParamsAreParsedAndOtherFacilitiesIgnored() {
		RestoAppSyncProcessor processor = new RestoAppSyncProcessor(app);
		PosServiceManager manager = new PosServiceManager(app);
		// With the alarm stopped and recorded starts cleared, any service start or alarm below can
		// only come from processRequest.
		manager.stopDataSyncServiceAlarm();
		shadowOf(app).clearStartedServices();
		// A foreign facility (202), a message without facId, and no message at all: none of these
		// may start a service or the data-sync alarm.
		processor.processRequest(Map.of("_subAction", "s1305", "carrierAppQueueMsg", "facId=202"));
		processor.processRequest(Map.of("_subAction", "s1305", "carrierAppQueueMsg", "date=x"));
		processor.processRequest(Map.of("_subAction", "s1305"));
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(manager.isDataSyncServiceAlarmRunning());

		// The message holds '#'-separated key=value pairs. "bare" has no '=' and is dropped,
		// "date=a=b" keeps only "a", and a _subAction inside the message does not replace the
		// request's s1305.
		processor.processRequest(Map.of("_subAction", "s1305", "carrierAppQueueMsg", "facId=201#bare#date=a=b#_subAction=s1306"));
		assertTrue(manager.isDataSyncServiceAlarmRunning());
		// Picks the first started service intent that carries a params bundle.
		Bundle params = shadowOf(app).getAllStartedServices().stream().filter(i -> i.hasExtra("params")).findFirst().get().getBundleExtra("params");
		assertEquals("a", params.getString("date"));
		assertEquals("s1305", params.getString("_subAction"));
		assertFalse(params.containsKey("bare"));
	}

	@Test
	public void messageSyncServiceStopsOnceEveryQueuedRequestIsDone() throws Exception {
		MessageDataCloudSyncService service = Robolectric.buildService(MessageDataCloudSyncService.class).create().get();
		Bundle params = new Bundle();
		params.putString("_subAction", "s2607");
		Intent work = new Intent().putExtra("params", params);
		// Two starts with the same request make two pending requests, so counter reaches 2.
		service.onStartCommand(work, 0, 1);
		service.onStartCommand(work, 0, 2);
		// Blocks until an empty task submitted after both requests has run on the executor.
		service.executorService.submit(() -> { }).get();
		// Runs main-looper tasks one at a time until the first finished request lowers counter. At
		// that point one request is still pending, so the service must not have stopped itself
		// yet.
		while (service.counter == 2)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertFalse(shadowOf(service).isStoppedBySelf());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(service).isStoppedBySelf());

		service = Robolectric.buildService(MessageDataCloudSyncService.class).create().get();
		// An intent without params still ends in a self-stop once the looper is idle.
		service.onStartCommand(new Intent(), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
