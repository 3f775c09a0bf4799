package com.elvania.syncserver;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvania.imenu4u.iserve4u.R;
import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalDeviceAuditService;
import com.elvania.imenu4u.pos.commonapp.vo.DeviceAuditData;
import com.elvania.imenu4u.pos.commonapp.vo.OrderData;
import com.elvania.stubs.posapp.PosAppStandIn;
import com.elvania.syncserver.common.and.service.DataSyncService;
import com.elvania.syncserver.localsync.and.SyncServerMessageProcessor;
import com.elvania.syncserver.localsync.service.IncomingSyncMessageProcessor;
import com.elvania.syncserver.localsync.vo.ClientSocketDataExt;
import com.elvania.syncserver.ui.SplashActivity;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import stubs.cloud.CloudStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An app activated through the cloud and POS app stand-ins and settled, with POS devices on its WebSocket. */
@RunWith(RobolectricTestRunner.class)
public abstract class ActivatedApp {
	protected final Application app = AppHost.app();
	protected final HttpClient http = HttpClient.newHttpClient();
	protected AppHost host;
	protected CloudStandIn cloud;
	private final List<Device> devices = new CopyOnWriteArrayList<>();

	/** The socket.io URL the setup data gives ("" = none). */
	protected String relayUrl() throws Exception {
		return "";
	}

	@Before
	public void activate() throws Exception {
		host = new AppHost();
		cloud = CloudStandIn.start(0, "KEY-1", relayUrl());
		PosAppStandIn.install(app, "KEY-1", cloud.url());
		host.open(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		// settled: the first lifecycle job has restarted the server and the first data sync is done
		LocalDeviceAuditService audits = new LocalDeviceAuditService(app);
		until(() -> {
			String log = audits.getAuditList().stream().map(DeviceAuditData::getAuditInfo).collect(Collectors.joining("|"));
			return log.contains("AppLifecycleStartService is started") && log.indexOf("Sync Server Started.") < log.indexOf("POS Server Service Stopped.")
					&& host.service(DataSyncService.class) == null && host.describeScreen().endsWith(": " + str(R.string.msgSyncServerRunning));
		});
		// fresh processors on this app (an earlier test's threads may have made them on theirs), before devices race to make them
		SyncServerMessageProcessor.cleanUp();
		IncomingSyncMessageProcessor.cleanUp();
		live();
	}

	/** Drops the devices first: a close the server handles after the reset would bring back this app's singletons. */
	@After
	public void stop() throws Exception {
		for (Device d : devices)
			d.ws.abort();
		until(() -> devices.stream().noneMatch(d -> connected(d.id)));
		AppHost.reset();
		cloud.stop();
	}

	protected void until(BooleanSupplier done) throws InterruptedException {
		until(20, done);
	}

	protected void until(int seconds, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
			host.run(100);
		assertTrue(done.getAsBoolean());
	}

	protected static String str(int id) {
		return AppHost.app().getString(id);
	}

	protected static Map<String, ClientSocketDataExt> live() {
		return SyncServerMessageProcessor.getInstance(AppHost.app()).getConnectionMap();
	}

	protected static boolean connected(String deviceId) {
		ClientSocketDataExt c = live().get(deviceId);
		return c != null && c.isConnected();
	}

	protected View view(int id) {
		return host.screen().findViewById(id);
	}

	/** The view with this id in the newest showing dialog that has it. */
	public static View dlg(int id) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			View v = shown.get(i).isShowing() ? shown.get(i).findViewById(id) : null;
			if (v != null)
				return v;
		}
		return null;
	}

	protected static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	protected void tap(View v) {
		v.performClick();
		host.pump();
	}

	protected void drawer(int pos) {
		ListView lv = (ListView) view(R.id.left_drawer);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		host.pump();
	}

	private AlarmManager alarms() {
		return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	/** The app's scheduled alarm for the action, or null. */
	protected ScheduledAlarm alarm(String action) {
		for (ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms())
			if (a.operation != null && action.equals(shadowOf(a.operation).getSavedIntent().getAction()))
				return a;
		return null;
	}

	/** Lets the scheduled alarm go off now. */
	protected void fire(String action) throws Exception {
		PendingIntent operation = alarm(action).operation;
		alarms().cancel(operation);
		operation.send();
		host.pump();
	}

	/** The alarm's next run is at the given time of day (HH:MM), at most a day ahead. */
	protected void nextAt(String action, String time) {
		long at = alarm(action).getTriggerAtMs(), now = System.currentTimeMillis();
		assertTrue(action, at > now && at < now + 25 * 3600000L);
		assertEquals(action, time, String.format("%tR", at));
	}

	protected boolean audited(String type, String info) {
		return new LocalDeviceAuditService(app).getAuditList().stream().anyMatch(a -> a.getAuditType().equals(type) && a.getAuditInfo().contains(info));
	}

	protected void order(String json, boolean forSync) {
		DatabaseManager.getInstance(app).getOrderDBHandler().createOrderRecord(new Gson().fromJson(json, OrderData.class), forSync);
	}

	/** Rows of a query on the restaurant database: columns joined by ",", rows by " ". */
	protected String q(String sql, String... args) {
		StringBuilder rows = new StringBuilder();
		try (Cursor c = DatabaseManager.getInstance(app).getReadableDatabase().rawQuery(sql, args)) {
			while (c.moveToNext())
				for (int i = 0; i < c.getColumnCount(); i++)
					rows.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "," : " ");
		}
		return rows.toString().trim();
	}

	protected static JSONObject frame(String from, String to, String m, String g, String a, String s, JSONObject b) throws Exception {
		JSONObject h = new JSONObject().put("o", from).put("d", to).put("m", m).put("t", System.currentTimeMillis()).put("g", g).put("a", a).put("s", s);
		return new JSONObject().put("h", h).put("b", b == null ? new JSONObject() : b);
	}

	/** A POS device (user "Waiter <n>"): keeps what it gets; answers SM with SA and SC with SCA while autoAck. */
	public class Device implements WebSocket.Listener {
		public final String id;
		public final List<JSONObject> got = new CopyOnWriteArrayList<>();
		public volatile boolean autoAck = true;
		private final StringBuilder part = new StringBuilder();
		private volatile WebSocket ws;

		public Device(String id) throws Exception {
			this(id, false);
		}

		public Device(String id, boolean afterLogin) throws Exception {
			this.id = id;
			http.newWebSocketBuilder().header("deviceid", id).header("usrname", "Waiter " + id.substring(2))
					.header("isuserconnectedafterlogin", "" + afterLogin).buildAsync(URI.create("ws://127.0.0.1:" + AppHost.port + "/"), this).join();
			devices.add(this);
			until(() -> connected(id));
		}

		@Override
		public void onOpen(WebSocket w) {
			ws = w; // before buildAsync returns: unsent messages come at once
			w.request(1);
		}

		@Override
		public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
			part.append(data);
			if (last) {
				try {
					JSONObject msg = new JSONObject(part.toString());
					String m = msg.getJSONObject("h").optString("m");
					if (autoAck && (m.equals("SM") || m.equals("SC")))
						ack(msg.getJSONObject("h").optString("g"), m.equals("SM") ? "SA" : "SCA");
					got.add(msg);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				part.setLength(0);
			}
			w.request(1);
			return null;
		}

		public synchronized void send(JSONObject frame) {
			ws.sendText(frame.toString(), true).join();
		}

		public void ack(String g, String m) throws Exception {
			send(new JSONObject().put("h", new JSONObject().put("o", id).put("m", m).put("g", g)));
		}

		/** Publishes g to all devices and the server; waits for the server's PA. */
		public void publish(String g, String a, String s, JSONObject b) throws Exception {
			send(frame(id, "*", "PM", g, a, s, b));
			await("PA", g);
		}

		/** Closes and waits until the sync server has seen it go. */
		public void close() throws Exception {
			ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
			until(() -> !connected(id));
		}

		/** Waits for a message of type m whose sub-action or gmId is key. */
		public JSONObject await(String m, String key) throws Exception {
			JSONObject[] hit = new JSONObject[1];
			until(() -> (hit[0] = find(m, key)) != null);
			return hit[0];
		}

		/** The body of the SM with sub-action s, once it came. */
		public JSONObject body(String s) throws Exception {
			return await("SM", s).getJSONObject("b");
		}

		/** A message of type m whose sub-action or gmId is key (null: any), or null. */
		public JSONObject find(String m, String key) {
			for (JSONObject msg : got) {
				JSONObject h = msg.optJSONObject("h");
				if (m.equals(h.optString("m")) && (key == null || key.equals(h.optString("s")) || key.equals(h.optString("g"))))
					return msg;
			}
			return null;
		}

		/** "a/s" of each message got. */
		public String subs() {
			String b = "";
			for (JSONObject m : got)
				b += m.optJSONObject("h").optString("a") + "/" + m.optJSONObject("h").optString("s") + " ";
			return b;
		}
	}
}
