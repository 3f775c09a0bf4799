package com.elvania.syncserver.localsync;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.vo.OrderData;
import com.elvania.stubs.posapp.PosAppStandIn;
import com.elvania.syncserver.AppHost;
import com.elvania.syncserver.localsync.and.POSSyncServer;
import com.elvania.syncserver.localsync.and.SyncServerMessageProcessor;
import com.elvania.syncserver.localsync.vo.ClientSocketDataExt;
import com.elvania.syncserver.ui.SplashActivity;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.cloud.CloudStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An app activated through the stand-ins, its sync server on a free port, and POS devices on WebSocket. */
public final class Jobs {
	public final AppHost host = new AppHost();
	public final CloudStandIn cloud;
	public final int port;
	private final HttpClient http = HttpClient.newHttpClient();
	private final List<Device> devices = new ArrayList<>();

	public Jobs() throws Exception {
		cloud = CloudStandIn.start(0, "K", "");
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		AppHost.useServerPort(port);
		PosAppStandIn.install(AppHost.app(), "K", cloud.url());
		host.open(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		until(() -> host.describeScreen().startsWith("Dashboard"));
		// the lifecycle job's server restart right after activation takes the app's port 8080
		if (POSSyncServer.getInstance(port, AppHost.app()).getListeningPort() != port) {
			POSSyncServer.stopServer();
			POSSyncServer.getInstance(port, AppHost.app()).startServer();
		}
	}

	/** Closes the devices first: a close the server handles after the reset would bring back this app's singletons. */
	public void stop() throws Exception {
		for (Device d : devices)
			d.ws.abort();
		until(() -> {
			for (ClientSocketDataExt c : SyncServerMessageProcessor.getInstance(AppHost.app()).getConnectionMap().values())
				if (c.isConnected())
					return false;
			return true;
		});
		SyncServerMessageProcessor.cleanUp();
		AppHost.reset();
		cloud.stop();
	}

	public void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++)
			host.run(100);
		assertTrue(done.getAsBoolean());
	}

	/** POSTs the form "k=v&..." to the sync server as a POS device does; the reply's JSON. */
	public JSONObject post(String... kv) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			form.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
		CompletableFuture<HttpResponse<String>> reply = http.sendAsync(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form.substring(1))).build(),
				HttpResponse.BodyHandlers.ofString());
		until(reply::isDone);
		return new JSONObject(reply.get().body());
	}

	public Device device(String id) throws Exception {
		// made here first: two threads in the app's unsynchronized getInstance would make two
		SyncServerMessageProcessor.getInstance(AppHost.app());
		Device d = new Device(id);
		devices.add(d);
		http.newWebSocketBuilder().header("deviceid", id).header("usrname", "u" + id).buildAsync(URI.create("ws://127.0.0.1:" + port + "/"), d);
		until(() -> SyncServerMessageProcessor.getInstance(AppHost.app()).getConnectionMap().containsKey(id));
		return d;
	}

	/** Fires the app's scheduled alarm for the action as AlarmManager would. */
	public void fire(String action) throws Exception {
		ShadowAlarmManager.ScheduledAlarm a = scheduled(action);
		((AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);
		a.operation.send();
		host.pump();
	}

	/** When the app's alarm for the action is next due. */
	public static long alarm(String action) {
		return scheduled(action).getTriggerAtMs();
	}

	private static ShadowAlarmManager.ScheduledAlarm scheduled(String action) {
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction()))
				return a;
		throw new AssertionError(action + " not scheduled");
	}

	public static void order(String json, boolean forSync) {
		DatabaseManager.getInstance(AppHost.app()).getOrderDBHandler().createOrderRecord(new Gson().fromJson(json, OrderData.class), forSync);
	}

	/** Rows of a query on the restaurant database: columns joined by ",", rows by " ". */
	public static String q(String sql, String... args) {
		StringBuilder rows = new StringBuilder();
		try (Cursor c = DatabaseManager.getInstance(AppHost.app()).getReadableDatabase().rawQuery(sql, args)) {
			while (c.moveToNext())
				for (int i = 0; i < c.getColumnCount(); i++)
					rows.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "," : " ");
		}
		return rows.toString().trim();
	}

	/** A POS device: keeps the sync messages it gets and acknowledges each. */
	public static final class Device implements WebSocket.Listener {
		public final String id;
		public final List<JSONObject> got = new CopyOnWriteArrayList<>();
		private final StringBuilder part = new StringBuilder();
		private WebSocket ws;

		Device(String id) {
			this.id = id;
		}

		/** "a/s" of each message got, space-separated. */
		public String subs() {
			StringBuilder b = new StringBuilder();
			for (JSONObject m : got)
				b.append(m.optJSONObject("h").optString("a")).append('/').append(m.optJSONObject("h").optString("s")).append(' ');
			return b.toString();
		}

		public JSONObject body(String s) {
			for (JSONObject m : got)
				if (s.equals(m.optJSONObject("h").optString("s")))
					return m.optJSONObject("b");
			return null;
		}

		/** Publishes a message (PM) to all devices and the server. */
		public void publish(String a, String s, JSONObject body) throws Exception {
			send(new JSONObject().put("h", new JSONObject().put("o", id).put("d", "*").put("m", "PM").put("t", System.currentTimeMillis())
					.put("g", id + System.nanoTime()).put("a", a).put("s", s)).put("b", body));
		}

		private synchronized void send(JSONObject frame) {
			ws.sendText(frame.toString(), true).join();
		}

		@Override
		public void onOpen(WebSocket socket) {
			ws = socket;
			socket.request(1);
		}

		@Override
		public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
			part.append(data);
			if (last) {
				try {
					JSONObject m = new JSONObject(part.toString());
					JSONObject h = m.getJSONObject("h");
					if (h.optString("m").startsWith("S")) {
						got.add(m);
						send(new JSONObject().put("h", new JSONObject().put("m", "SA").put("o", id).put("g", h.optString("g"))));
					}
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				part.setLength(0);
			}
			socket.request(1);
			return null;
		}
	}
}
