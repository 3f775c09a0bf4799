package com.elvania.syncserver.common.and.service;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.elvania.imenu4u.pos.commonapp.localservice.LocalDeviceAuditService;
import com.elvania.imenu4u.pos.commonapp.vo.DeviceAuditData;
import com.elvania.stubs.posapp.PosAppStandIn;
import com.elvania.syncserver.AppHost;
import com.elvania.syncserver.ui.SplashActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import stubs.cloud.CloudStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An app activated through the cloud and POS app stand-ins, its sync server on a free port. */
abstract class ActivatedApp {
	AppHost host;
	CloudStandIn cloud;
	Application app;

	@Before
	public void activate() throws Exception {
		host = new AppHost();
		app = AppHost.app();
		cloud = CloudStandIn.start(0, "KEY-1", "");
		try (ServerSocket free = new ServerSocket(0)) {
			AppHost.useServerPort(free.getLocalPort());
		}
		PosAppStandIn.install(app, "KEY-1", cloud.url());
		host.open(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		until(() -> host.describeScreen().endsWith("is running"));
		host.pump();
	}

	@After
	public void stop() {
		AppHost.reset();
		cloud.stop();
	}

	void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			host.run(100);
		assertTrue(done.getAsBoolean());
	}

	/** An FCM data message for this facility (201 in the stand-in). */
	void fcm(String subAction, String msg) {
		Bundle data = new Bundle();
		data.putString("_subAction", subAction);
		data.putString("carrierAppQueueMsg", "facId=201#" + msg);
		Robolectric.buildService(iServe4uFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
		host.pump();
	}

	AlarmManager alarms() {
		return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	ScheduledAlarm alarm(String action) {
		for (ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms())
			if (a.operation != null && action.equals(shadowOf(a.operation).getSavedIntent().getAction()))
				return a;
		return null;
	}

	/** Lets the scheduled alarm go off now. */
	void fire(String action) throws Exception {
		PendingIntent operation = alarm(action).operation;
		alarms().cancel(operation);
		operation.send();
		host.pump();
	}

	/** The alarm's next run is at the given time of day (HH:MM), at most a day ahead. */
	void nextAt(String action, String time) {
		long at = alarm(action).getTriggerAtMs(), now = System.currentTimeMillis();
		assertTrue(action, at > now && at < now + 25 * 3600000L);
		assertEquals(action, time, String.format("%tR", at));
	}

	boolean audited(String type, String info) {
		for (DeviceAuditData a : new LocalDeviceAuditService(app).getAuditList())
			if (a.getAuditType().equals(type) && a.getAuditInfo().contains(info))
				return true;
		return false;
	}

	static long rows(SQLiteDatabase db, String table) {
		return DatabaseUtils.queryNumEntries(db, table);
	}
}
