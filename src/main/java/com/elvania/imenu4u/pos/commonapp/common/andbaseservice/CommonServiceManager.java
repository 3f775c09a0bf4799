package com.elvania.imenu4u.pos.commonapp.common.andbaseservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.AlarmManagerCompat;

/**
 * One-shot broadcast alarms. An alarm is identified by request code, action and receiver; the
 * intents are built like PosServiceManager's own getPendingIntent, so either finds the other's.
 */
public class CommonServiceManager {
	protected Context context;

	public CommonServiceManager(Context context) {
		this.context = context;
	}

	protected PendingIntent getPendingIntent(int requestCode, String action, Class<?> receiverClass) {
		return PendingIntent.getBroadcast(context, requestCode, alarmIntent(requestCode, action, receiverClass),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Null when no such alarm intent exists (never set, or cancelled by cancelAlarm).
	 */
	protected PendingIntent getExistingPendingIntent(int requestCode, String action, Class<?> receiverClass) {
		return PendingIntent.getBroadcast(context, requestCode, alarmIntent(requestCode, action, receiverClass),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
	}

	private Intent alarmIntent(int requestCode, String action, Class<?> receiverClass) {
		Intent intent = new Intent(context, receiverClass);
		intent.putExtra("requestCode", requestCode);
		intent.setAction(action);
		return intent;
	}

	/**
	 * Exact wake-up alarm; without the exact-alarm permission (Android S and later) an inexact one
	 * that still fires while idle. A time in the past fires at once.
	 */
	protected void setAlarmService(PendingIntent pIntent, long triggerAtMillis) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
			AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, triggerAtMillis, pIntent);
		} else {
			AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, triggerAtMillis, pIntent);
		}
	}

	/**
	 * Also cancels the PendingIntent, so getExistingPendingIntent no longer finds it.
	 */
	protected void cancelAlarm(PendingIntent pIntent) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pIntent);
		pIntent.cancel();
	}
}
