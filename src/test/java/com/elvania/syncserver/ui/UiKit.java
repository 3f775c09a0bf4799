package com.elvania.syncserver.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.elvania.imenu4u.iserve4u.R;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalDeviceAuditService;
import com.elvania.imenu4u.pos.commonapp.vo.DeviceAuditData;
import com.elvania.stubs.posapp.PosAppStandIn;
import com.elvania.syncserver.AppHost;
import com.elvania.syncserver.common.and.service.DataSyncService;
import com.elvania.syncserver.localsync.and.POSSyncServer;
import com.elvania.syncserver.localsync.and.SyncServerMessageProcessor;
import com.elvania.syncserver.localsync.vo.ClientSocketDataExt;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import stubs.cloud.CloudStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

/** Screen tests on an app activated through the stand-ins: dialogs, drawer, WebSocket devices. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UiKit.FreePort.class)
public abstract class UiKit {

	static int port;
	AppHost host;
	CloudStandIn cloud;

	/** The app restarts its server on 8080; under test it binds the free port instead. */
	@Implements(POSSyncServer.class)
	public static class FreePort {
		@Implementation
		protected static POSSyncServer getInstance(int p, Context c) {
			return reflector(Real.class).getInstance(port, c);
		}

		@ForType(POSSyncServer.class)
		interface Real {
			@Static
			@Direct
			POSSyncServer getInstance(int p, Context c);
		}
	}

	@Before
	public void activate() throws Exception {
		host = new AppHost();
		cloud = CloudStandIn.start(0, "KEY-1", "");
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// JobIntentService keeps the JobScheduler of the first test's app: let this app's jobs run
		Field jobs = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
		jobs.setAccessible(true);
		((Map<?, ?>) jobs.get(null)).clear();
		PosAppStandIn.install(AppHost.app(), "KEY-1", cloud.url());
		host.open(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		// settled: the first lifecycle job has restarted the server and the first data sync is done
		LocalDeviceAuditService audits = new LocalDeviceAuditService(AppHost.app());
		until(() -> {
			String log = audits.getAuditList().stream().map(DeviceAuditData::getAuditInfo).collect(Collectors.joining("|"));
			return log.contains("AppLifecycleStartService is started") && log.indexOf("Sync Server Started.") < log.indexOf("POS Server Service Stopped.")
					&& host.service(DataSyncService.class) == null && host.describeScreen().endsWith(": " + str(R.string.msgSyncServerRunning));
		});
		live(); // made here, not raced by a device's first connect
	}

	@After
	public void tearDown() {
		AppHost.reset();
		cloud.stop();
	}

	static String str(int id) {
		return AppHost.app().getString(id);
	}

	static Map<String, ClientSocketDataExt> live() {
		return SyncServerMessageProcessor.getInstance(AppHost.app()).getConnectionMap();
	}

	void until(BooleanSupplier done) throws InterruptedException {
		until(20, done);
	}

	void until(int seconds, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
			host.run(100);
		assertTrue(done.getAsBoolean());
	}

	View view(int id) {
		return host.screen().findViewById(id);
	}

	/** The view with this id in the newest showing dialog that has it. */
	static View dlg(int id) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			View v = shown.get(i).isShowing() ? shown.get(i).findViewById(id) : null;
			if (v != null)
				return v;
		}
		return null;
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	void tap(View v) {
		v.performClick();
		host.pump();
	}

	void drawer(int pos) {
		ListView lv = (ListView) view(R.id.left_drawer);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		host.pump();
	}

	Device connect(String id) throws Exception {
		Device d = new Device(id);
		until(() -> live().containsKey(id));
		return d;
	}

	/** A POS device on the sync server's WebSocket (user "Waiter <n>"); acks what it gets. */
	static final class Device implements WebSocket.Listener {
		final String id;
		final BlockingQueue<JSONObject> got = new LinkedBlockingQueue<>();
		final WebSocket ws;
		private final StringBuilder part = new StringBuilder();

		Device(String id) throws Exception {
			this.id = id;
			ws = HttpClient.newHttpClient().newWebSocketBuilder().header("deviceid", id).header("usrname", "Waiter " + id.substring(2))
					.header("isuserconnectedafterlogin", "false")
					.buildAsync(URI.create("ws://127.0.0.1:" + port + "/"), this).get(5, TimeUnit.SECONDS);
		}

		@Override
		public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
			part.append(data);
			if (last) {
				try {
					JSONObject m = new JSONObject(part.toString());
					part.setLength(0);
					got.add(m);
					if ("SM".equals(m.getJSONObject("h").optString("m")))
						send("SA", "", m.getJSONObject("h").getString("g"));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
			w.request(1);
			return null;
		}

		/** A frame of type m from this device to all; a1040/s when s is given. */
		void send(String m, String s, String gmId) throws Exception {
			JSONObject h = new JSONObject().put("o", id).put("d", "*").put("m", m).put("t", System.currentTimeMillis())
					.put("g", gmId).put("a", "a1040").put("s", s);
			ws.sendText(new JSONObject().put("h", h).put("b", new JSONObject()).toString(), true).join();
		}

		void close() {
			ws.sendClose(1000, "").join();
		}

		/** The first frame with this sub-action within the wait, else null. */
		JSONObject next(String subAction, long ms) throws Exception {
			long end = System.currentTimeMillis() + ms;
			for (JSONObject m; (m = got.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
				if (subAction.equals(m.getJSONObject("h").optString("s")))
					return m;
			return null;
		}
	}
}
