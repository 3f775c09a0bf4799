/*
 * Acts as the Android system for a Robolectric test. pump calls step up to 50 times while work
 * keeps turning up. Each step idles the main looper, starts and stops services held in the
 * services map, destroys services that stopped themselves, fires due alarms, runs pending
 * JobScheduler jobs through onHandleWork, and opens started activities of the app's own package
 * while keeping the rest in outside. run adds the passing of looper and wall-clock time. reset has
 * to run before the app makes its singletons; the constructor calls it and then picks the port
 * that the FreePort shadow hands to POSSyncServer.
 */
package com.elvania.syncserver;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.elvania.imenu4u.iserve4u.R;
import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.common.db.MessageQueueDatabaseManager;
import com.elvania.imenu4u.pos.commonapp.db.MessageQueueDatabase;
import com.elvania.imenu4u.pos.commonapp.db.RestaurantAppDataBase;
import com.elvania.imenu4u.pos.commonapp.db.addtionaldb.AdditionalDatabaseManager;
import com.elvania.imenu4u.pos.commonapp.db.addtionaldb.POSAdditionalDataBase;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.syncserver.common.util.LastOrderSyncTimeCache;
import com.elvania.syncserver.localsync.and.HttpRequestMessageProcessor;
import com.elvania.syncserver.localsync.and.POSSyncServer;
import com.elvania.syncserver.localsync.and.RemoteClientMessageListener;
import com.elvania.syncserver.localsync.and.SyncServerMessageProcessor;
import com.elvania.syncserver.localsync.service.IncomingSyncMessageProcessor;
import com.elvania.syncserver.ui.util.PrinterLockUtil;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import timber.log.Timber;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Does for the app under Robolectric what Android does: runs the main looper, creates and starts the
 * services the app starts, fires due alarms, runs queued jobs and opens the activities it starts.
 * Also clears the process-wide state that would outlive one test's application, and serves the sync server on a
 * free port (robolectric.properties applies {@link FreePort}).
 */
public final class AppHost {

	/**
	 * reset sets every static non-final field of these classes back to its type's default, so any
	 * class added here loses all such fields, not only a stored instance.
	 */
	private static final Class<?>[] STATEFUL = {DatabaseManager.class, RestaurantAppDataBase.class,
			MessageQueueDatabaseManager.class, MessageQueueDatabase.class, AdditionalDatabaseManager.class,
			POSAdditionalDataBase.class, RestoAppCache.class, LastOrderSyncTimeCache.class, PrinterLockUtil.class,
			SyncServerMessageProcessor.class, HttpRequestMessageProcessor.class, IncomingSyncMessageProcessor.class,
			RemoteClientMessageListener.class};

	/** The port the app's sync server binds, whatever port it asks for. */
	public static int port;
	/**
	 * One controller per running service class; startService and stopService add and remove
	 * entries, and service() looks them up.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Intents for other packages or without a component, kept so tests can inspect them instead of
	 * launching them.
	 */
	private final List<Intent> outside = new ArrayList<>();
	private ActivityController<? extends Activity> screen;
	/**
	 * Raised on each start so every startCommand gets a new start id, as Android gives.
	 */
	private int startId;

	public AppHost() throws IOException {
		reset();
		// The port is found after reset, and freePort has already closed its probe socket so the
		// app's server can bind it.
		port = freePort();
		// Android creates the manifest's providers before the app runs; Firebase initialises itself in one.
		Robolectric.setupContentProvider(FirebaseInitProvider.class, app().getPackageName() + ".firebaseinitprovider");
	}

	/** The app (re)starts its server on 8080; under test it binds {@link #port} instead. */
	@Implements(POSSyncServer.class)
	public static class FreePort {
		@Implementation
		protected static POSSyncServer getInstance(int p, Context c) {
			// Calls the real getInstance through the reflector, with the test port in place of the
			// one the app asked for.
			return reflector(Real.class).getInstance(port, c);
		}

		@ForType(POSSyncServer.class)
		interface Real {
			@Static
			@Direct
			POSSyncServer getInstance(int p, Context c);
		}
	}

	public static int freePort() throws IOException {
		// Port 0 lets the system choose a free port; try-with-resources closes the socket before
		// the number is returned.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Stops the servers and clears the singletons and caches a previous application left behind. */
	public static void reset() {
		// The servers and the listener are stopped while the static fields that hold them are
		// still set, before the field loop below clears them.
		POSSyncServer.stopServer();
		RemoteClientMessageListener.stopListener();
		SyncServerMessageProcessor.cleanUp();
		IncomingSyncMessageProcessor.cleanUp();
		Timber.uprootAll();
		FirebaseApp.clearInstancesForTest();
		try {
			// JobIntentService keeps each service's enqueuer, bound to the first application's JobScheduler.
			Field enqueuers = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
			enqueuers.setAccessible(true);
			((Map<?, ?>) enqueuers.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		for (Class<?> type : STATEFUL) {
			for (Field field : type.getDeclaredFields()) {
				int mod = field.getModifiers();
				if (Modifier.isStatic(mod) && !Modifier.isFinal(mod)) {
					try {
						field.setAccessible(true);
						// An element of a new one-element array of the field's type is that type's
						// default (null, 0 or false), so primitive fields are reset too, where
						// setting null would throw.
						field.set(null, java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(field.getType(), 1), 0));
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
	}

	/** Opens the activity as the launcher or another app would. */
	public Activity open(Class<? extends Activity> type, Intent intent) {
		// setup takes the activity through create, start and resume, as a launch would.
		screen = Robolectric.buildActivity(type, intent).setup();
		return screen();
	}

	public Activity screen() {
		return screen == null ? null : screen.get();
	}

	/** Intents the app sent to other apps (POS app, Play store, share sheet, settings). */
	public List<Intent> outsideIntents() {
		return outside;
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type);
		return controller == null ? null : (T) controller.get();
	}

	/** Runs everything that is due until nothing more happens. */
	public void pump() {
		// The limit of 50 rounds ends pump even if each step keeps finding new work, so a task
		// that reschedules itself cannot hang it.
		for (int round = 0; round < 50 && step(); round++) {
			// again
		}
	}

	/** Runs the app for the given wall-clock time, as the start runner does. */
	public void run(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// idleFor moves the looper's clock forward 100 ms, so delayed tasks that come due in
			// that time run. pump then handles the services, alarms and jobs they caused, and the
			// sleep gives the app's other threads real time to progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			pump();
			Thread.sleep(100);
		}
	}

	/** The screen's class and the status text it shows. */
	public String describeScreen() {
		Activity activity = screen();
		if (activity == null) {
			return "(no screen)";
		}
		TextView status = activity.findViewById(R.id.tvSyncServerStatus);
		return activity.getClass().getSimpleName() + (status == null ? "" : ": " + status.getText());
	}

	private boolean step() {
		boolean worked = false;
		// Runs the tasks already due first, so the intents they post are queued before the loops
		// below drain them.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			startService(intent);
			worked = true;
		}
		while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
			stopService(intent.getComponent());
			worked = true;
		}
		// Iterates over a copy because stopService removes entries from the map during the loop.
		for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
			if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
				stopService(new ComponentName(app(), entry.getKey()));
				worked = true;
			}
		}
		worked |= fireDueAlarms();
		worked |= runQueuedJobs();
		while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
			openStarted(intent);
			worked = true;
		}
		// A screen that called finish is taken down through pause, stop and destroy, and the
		// isDestroyed check keeps this from happening twice.
		if (screen != null && screen.get().isFinishing() && !screen.get().isDestroyed()) {
			screen.pause().stop().destroy();
			worked = true;
		}
		// Idles again so the tasks posted by the services, alarms and activities just handled run
		// in this same round.
		shadowOf(Looper.getMainLooper()).idle();
		return worked;
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		Class<? extends Service> type = (Class<? extends Service>) classOf(intent.getComponent());
		ServiceController<? extends Service> controller = services.get(type);
		if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
			// Android destroys a service that stopped itself before the next start creates it anew.
			stopService(intent.getComponent());
			controller = null;
		}
		if (controller == null) {
			controller = Robolectric.buildService(type, intent).create();
			services.put(type, controller);
		}
		// The service is created only on its first start; later starts reuse the same instance and
		// deliver the new intent with the next start id.
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	private void stopService(ComponentName component) {
		ServiceController<? extends Service> controller = services.remove(classOf(component));
		if (controller != null) {
			controller.destroy();
		}
	}

	private boolean fireDueAlarms() {
		AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		boolean fired = false;
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
			// Only alarms with a PendingIntent are fired, and each is cancelled before it is sent
			// so that the next round does not fire it again.
			if (alarm.getTriggerAtMs() <= System.currentTimeMillis() && alarm.operation != null) {
				alarmManager.cancel(alarm.operation);
				try {
					alarm.operation.send();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				fired = true;
			}
		}
		return fired;
	}

	/** JobIntentService work (AppLifecycleStart/StopService) runs as the job would run it. */
	private boolean runQueuedJobs() {
		JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
		boolean ran = false;
		// Every pending job is cancelled, then run once on a freshly created service that is
		// destroyed right after; onHandleWork gets an empty Intent.
		for (JobInfo job : scheduler.getAllPendingJobs()) {
			scheduler.cancel(job.getId());
			ServiceController<? extends Service> controller = Robolectric.buildService(classOf(job.getService()).asSubclass(Service.class)).create();
			try {
				// onHandleWork is declared on JobIntentService, and invoking that Method on the
				// service dispatches to the subclass's override.
				Method handle = androidx.core.app.JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
				handle.setAccessible(true);
				handle.invoke(controller.get(), new Intent());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			controller.destroy();
			ran = true;
		}
		return ran;
	}

	@SuppressWarnings("unchecked")
	private void openStarted(Intent intent) {
		ComponentName component = intent.getComponent();
		// Activities of other apps are recorded in outside rather than built, and a null component
		// counts as outside too.
		if (component == null || !app().getPackageName().equals(component.getPackageName())) {
			outside.add(intent);
			return;
		}
		// The previous screen is paused and stopped but only destroyed if it is finishing, so a
		// screen left behind stays alive under the new one.
		if (screen != null && !screen.get().isDestroyed()) {
			screen.pause().stop();
			if (screen.get().isFinishing()) {
				screen.destroy();
			}
		}
		screen = Robolectric.buildActivity((Class<? extends Activity>) classOf(component), intent).setup();
	}

	private static Class<?> classOf(ComponentName component) {
		try {
			// An unknown class name becomes an IllegalStateException, which fails the test at the
			// start, stop or launch that named it.
			return Class.forName(component.getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
