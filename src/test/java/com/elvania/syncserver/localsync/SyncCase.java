package com.elvania.syncserver.localsync;

import android.content.Intent;

import com.elvania.stubs.posapp.PosAppStandIn;
import com.elvania.syncserver.AppHost;
import com.elvania.syncserver.localsync.and.POSSyncServer;
import com.elvania.syncserver.localsync.and.POSSyncServerABGService;
import com.elvania.syncserver.localsync.and.SyncServerMessageProcessor;
import com.elvania.syncserver.localsync.service.IncomingSyncMessageProcessor;
import com.elvania.syncserver.localsync.vo.ClientSocketDataExt;
import com.elvania.syncserver.ui.SplashActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.function.BooleanSupplier;

import stubs.cloud.CloudStandIn;

import static org.junit.Assert.fail;

/** An app activated through the stand-ins, its sync server on a free port, and POS devices on WebSocket. */
public abstract class SyncCase {
	protected AppHost host;
	protected CloudStandIn cloud;
	private int port;
	private final List<Device> devices = new ArrayList<>();
	private final HttpClient client = HttpClient.newHttpClient();

	/** The socket.io URL the setup data gives ("" = none). */
	protected String relayUrl() throws Exception {
		return "";
	}

	@Before
	public void activate() throws Exception {
		host = new AppHost();
		cloud = CloudStandIn.start(0, "KEY-1", relayUrl());
		PosAppStandIn.install(AppHost.app(), "KEY-1", cloud.url());
		host.open(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		until(() -> host.service(POSSyncServerABGService.class) != null && host.describeScreen().startsWith("Dashboard"));
		// The service that ran before activation stopped itself and dropped a server set up by
		// useServerPort, so the activated one asked for 8080: serve on a free port instead.
		POSSyncServer.stopServer();
		port = freePort();
		AppHost.useServerPort(port);
		POSSyncServer.getInstance(port, AppHost.app()).startServer();
		// Fresh processors on this application (an earlier test's threads may have made them on theirs),
		// made before devices open concurrently.
		SyncServerMessageProcessor.cleanUp();
		IncomingSyncMessageProcessor.cleanUp();
		processor();
	}

	@After
	public void stop() throws Exception {
		for (Device d : devices)
			d.close();
		AppHost.reset();
		cloud.stop();
	}

	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	protected static SyncServerMessageProcessor processor() {
		return SyncServerMessageProcessor.getInstance(AppHost.app());
	}

	protected static boolean online(String deviceId) {
		ClientSocketDataExt d = processor().getServerSocketData(deviceId);
		return d != null && d.isSocketConnected();
	}

	/** Runs the app until the condition holds, up to 10 s. */
	protected void until(BooleanSupplier cond) throws Exception {
		for (int i = 0; i < 100 && !cond.getAsBoolean(); i++)
			host.run(100);
		if (!cond.getAsBoolean())
			fail("condition not met");
	}

	protected static JSONObject frame(String from, String to, String m, String g, String a, String s, JSONObject b) throws Exception {
		JSONObject h = new JSONObject().put("o", from).put("d", to).put("m", m).put("t", System.currentTimeMillis()).put("g", g).put("a", a).put("s", s);
		return new JSONObject().put("h", h).put("b", b == null ? new JSONObject() : b);
	}

	/** A POS device: keeps what it gets; answers SM with SA and SC with SCA while autoAck. */
	protected class Device implements WebSocket.Listener {
		public final String id;
		public volatile boolean autoAck = true;
		private final List<JSONObject> got = new ArrayList<>();
		private final StringBuilder part = new StringBuilder();
		private volatile WebSocket ws;

		public Device(String id, boolean afterLogin) throws Exception {
			this.id = id;
			client.newWebSocketBuilder().header("deviceid", id).header("usrname", "User " + id)
					.header("isuserconnectedafterlogin", String.valueOf(afterLogin))
					.buildAsync(URI.create("ws://127.0.0.1:" + port + "/"), this).join();
			devices.add(this);
			until(() -> online(id));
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
					if (autoAck && ("SM".equals(m) || "SC".equals(m)))
						ack(msg.getJSONObject("h").optString("g"), m.equals("SM") ? "SA" : "SCA");
					synchronized (got) {
						got.add(msg);
					}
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

		/** Closes and waits until the sync server has seen it go. */
		public void close() throws Exception {
			synchronized (this) {
				if (ws.isOutputClosed())
					return;
				ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
			}
			until(() -> !processor().getServerSocketData(id).isConnected());
		}

		/** Waits for a message of type m whose sub-action or gmId is key (null: any). */
		public JSONObject await(String m, String key) throws Exception {
			JSONObject[] hit = new JSONObject[1];
			until(() -> (hit[0] = find(m, key)) != null);
			return hit[0];
		}

		public JSONObject find(String m, String key) {
			synchronized (got) {
				for (JSONObject msg : got) {
					JSONObject h = msg.optJSONObject("h");
					if (m.equals(h.optString("m")) && (key == null || key.equals(h.optString("s")) || key.equals(h.optString("g"))))
						return msg;
				}
			}
			return null;
		}

		public int count(String m) {
			int n = 0;
			synchronized (got) {
				for (JSONObject msg : got)
					n += m.equals(msg.optJSONObject("h").optString("m")) ? 1 : 0;
			}
			return n;
		}
	}
}
