/*
 * Runs a node relay as a child process and connects the sync server's remote listener and a
 * socket.io client, standing for waiter WT7, to it. This checks traffic between a remote device
 * and local devices through the relay. Each test waits for the listener to connect before it
 * creates WT7. Messages WT7 receives on "pSycClient" collect in got, which the received helper
 * searches by header fields.
 */
package com.elvania.syncserver.localsync;

import android.database.sqlite.SQLiteDatabase;

import com.elvania.imenu4u.pos.commonapp.db.MessageQueueDatabase;
import com.elvania.syncserver.ActivatedApp;
import com.elvania.syncserver.AppHost;
import com.elvania.syncserver.localsync.and.RemoteClientMessageListener;
import com.elvania.syncserver.localsync.service.ServerQueueMessageDBService;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.IO;
import io.socket.client.Socket;

import static org.junit.Assert.*;

/** A waiter's device outside the local network reaches the sync server through the relay stand-in. */
public class RelayJobTest extends ActivatedApp {
	private Process relay;
	private String url;
	private Socket remote;
	/**
	 * Copy-on-write because socket.io's event thread adds to it while the test thread reads it.
	 */
	private final List<String> got = new CopyOnWriteArrayList<>();

	@Override
	protected String relayUrl() throws Exception {
		int port = AppHost.freePort();
		relay = new ProcessBuilder("node", "server.js", String.valueOf(port)).directory(new File("stubs/relay")).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(relay.getInputStream()));
		String line;
		do
			assertNotNull("relay ended", line = out.readLine());
		while (!line.contains("relay listening"));
		new Thread(() -> out.lines().forEach(l -> { })).start();
		return url = "http://127.0.0.1:" + port;
	}

	@After
	public void stopRelay() throws Exception {
		if (remote != null)
			remote.close();
		RemoteClientMessageListener.stopListener();
		// Lets the host run 300 ms so the disconnects settle before the relay process is killed.
		host.run(300);
		relay.destroy();
	}

	@Test
	public void remoteDevicePublishesAndReceivesThroughTheRelay() throws Exception {
		connectWT7();

		// A PM from WT7 is acknowledged to WT7 with PA and stored in the server queue.
		remote.emit("pSycServer", frame("WT7", "*", "PM", "g1", "a1040", "s6045", null).toString());
		until(() -> received("PA", "g1"));
		ServerQueueMessageDBService queue = new ServerQueueMessageDBService(app);
		assertTrue(queue.isMessageExist("g1"));

		Device om = new Device("OM3");
		// The order manager's message is queued for WT7 and delivered as SM. It stays unsent until
		// WT7 answers SA with its own id in h.o and the message's gmid in h.g.
		om.send(frame("OM3", "*", "PM", "g2", "a1034", "s6000", null));
		until(() -> received("SM", "g2"));
		assertEquals(1, queue.getUnsentMessageCount("WT7"));
		remote.emit("pSycServer", new JSONObject().put("h", new JSONObject().put("o", "WT7").put("m", "SA").put("g", "g2")).toString());
		until(() -> queue.getUnsentMessageCount("WT7") == 0);
	}

	/** The relay drops while the server stops the listener: the old socket's disconnect handler must not kill socket.io's event thread. */
	@Test
	public void relayDropDuringStopLeavesTheEventThreadAlive() throws Exception {
		connectWT7();
		List<Throwable> thrown = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Catches anything thrown on any thread, including socket.io's event thread; the previous
		// handler is restored in the finally block.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
		SQLiteDatabase db = MessageQueueDatabase.getDatabase();
		db.beginTransaction(); // holds the disconnect handler in its write of WT7's disconnect time
		try {
			relay.destroy();
			// Waits until a thread is inside markAllRemoteDeviceOffline, which the open
			// transaction keeps blocked, and stops the listener while it is there.
			until(() -> inDisconnectHandler(true));
			RemoteClientMessageListener.stopListener();
		} finally {
			db.endTransaction();
		}
		try {
			// After the transaction ends, the handler must finish and leave nothing uncaught.
			until(() -> inDisconnectHandler(false));
			assertEquals(List.of(), thrown);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	/** A second start leaves one socket on the relay; a listener started before the URL was set connects once it is. */
	@Test
	public void listenerKeepsOneSocketAndConnectsOnceTheUrlIsSet() throws Exception {
		until(RemoteClientMessageListener::isConnected);
		// A second start while already connected must not add a socket; a duplicate socket would
		// make one PA arrive twice, which the 1 s run would reveal.
		RemoteClientMessageListener.startListener(app);
		connectWT7();
		remote.emit("pSycServer", frame("WT7", "*", "PM", "g1", "a1040", "s6045", null).toString());
		until(() -> received("PA", "g1"));
		host.run(1000);
		assertEquals(1, got.stream().filter(t -> t.contains("\"PA\"")).count());

		String set = "UPDATE POS_CONFIG_MAP SET CONFIG_VALUE = ? WHERE CONFIG_KEY = 'APP_CONFIG_SOCKET_IO_SERVER_URL'";
		RemoteClientMessageListener.stopListener();
		// The listener starts with an empty server URL and so cannot connect; once the URL is
		// stored, restartIfStopped must connect it.
		q(set, "");
		RemoteClientMessageListener.startListener(app);
		q(set, url);
		RemoteClientMessageListener.restartIfStopped(app);
		until(RemoteClientMessageListener::isConnected);
	}

	/** Once the listener is on the relay, connects the waiter's device WT7 through it, keeping what WT7 gets. */
	private void connectWT7() throws Exception {
		until(RemoteClientMessageListener::isConnected);
		IO.Options options = new IO.Options();
		options.transports = new String[]{"websocket"};
		// Identifies the organization, facility and restaurant, plus WT7's own room and the
		// restaurant room built from those ids with '~'.
		options.query = "organizationId=101&facilityId=201&restaurantId=301&userIdRoomKey=WT7&restRoomKey=101~201~301";
		remote = IO.socket(url, options);
		remote.on("pSycClient", a -> got.add((String) a[0]));
		remote.connect();
		until(() -> connected("WT7"));
	}

	private static boolean inDisconnectHandler(boolean in) {
		// Scans every live thread's stack for markAllRemoteDeviceOffline; returns true when its
		// presence matches in.
		return in == Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).anyMatch(f -> f.getMethodName().equals("markAllRemoteDeviceOffline"));
	}

	/** A message for WT7 (h.rd) that reached it. */
	private boolean received(String m, String g) {
		// JSON errors become an unchecked exception so the helper can serve as an until condition.
		try {
			for (String text : got) {
				JSONObject h = new JSONObject(text).getJSONObject("h");
				if (m.equals(h.optString("m")) && g.equals(h.optString("g")) && "WT7".equals(h.optString("rd")))
					return true;
			}
			return false;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
