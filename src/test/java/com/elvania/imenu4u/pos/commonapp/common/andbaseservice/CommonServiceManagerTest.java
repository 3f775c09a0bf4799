/*
 * Robolectric test of CommonServiceManager's alarm handling. An alarm set through setAlarmService
 * is scheduled as RTC_WAKEUP at the given time. Its PendingIntent can then be found by request
 * code, action and receiver class, and cancelAlarm removes both the alarm and the PendingIntent.
 */
package com.elvania.imenu4u.pos.commonapp.common.andbaseservice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class CommonServiceManagerTest {
	/**
	 * Empty receiver, needed only as the explicit component of the broadcast intents.
	 */
	public static class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Test
	public void alarmIsFoundAfterSetAndGoneAfterCancel() {
		Context ctx = RuntimeEnvironment.getApplication();
		CommonServiceManager mgr = new CommonServiceManager(ctx);
		assertNull(mgr.getExistingPendingIntent(1002, "iActAppLifeCycleStart", Receiver.class));

		// Built as PosServiceManager.getPendingIntent(int, String) builds the lifecycle alarms.
		Intent intent = new Intent(ctx, Receiver.class).putExtra("requestCode", 1002).setAction("iActAppLifeCycleStart");
		// Recent Android versions require FLAG_IMMUTABLE or FLAG_MUTABLE on a PendingIntent. The
		// requestCode extra plays no part in PendingIntent matching; only the request code, action
		// and component do.
		PendingIntent posIntent = PendingIntent.getBroadcast(ctx, 1002, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		long at = System.currentTimeMillis() + 60000;
		mgr.setAlarmService(posIntent, at);

		ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
		assertEquals(AlarmManager.RTC_WAKEUP, alarms.peekNextScheduledAlarm().getType());
		assertEquals(at, alarms.peekNextScheduledAlarm().getTriggerAtMs());
		assertEquals(posIntent, mgr.getExistingPendingIntent(1002, "iActAppLifeCycleStart", Receiver.class));
		// A different action or request code gives a different PendingIntent identity, so neither
		// lookup finds the one created above.
		assertNull(mgr.getExistingPendingIntent(1002, "iActAppLifeCycleStop", Receiver.class));
		assertNull(mgr.getExistingPendingIntent(1003, "iActAppLifeCycleStart", Receiver.class));

		mgr.cancelAlarm(mgr.getPendingIntent(1002, "iActAppLifeCycleStart", Receiver.class));
		assertNull(alarms.peekNextScheduledAlarm());
		assertNull(mgr.getExistingPendingIntent(1002, "iActAppLifeCycleStart", Receiver.class));
	}
}
