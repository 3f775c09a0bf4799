/*
 * Drives the dashboard of an activated sync server and checks what each job does to the server,
 * its devices, the cache and the cloud. The jobs covered are the running-status line as the
 * background service stops and comes back, and a restart that replaces the server instance and
 * serves devices again. Three deactivation routes all end in the same wiped state checked by
 * assertWiped, and a WT user gets a narrower view. The tests share the inherited host, app and
 * cloud fields and Device connections, and wait for asynchronous results with until, pump or run.
 */
package com.elvania.syncserver.ui;

import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elvania.imenu4u.iserve4u.R;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.imenu4u.pos.commonapp.vo.AppConfigData;
import com.elvania.stubs.posapp.PosAppStandIn;
import com.elvania.syncserver.ActivatedApp;
import com.elvania.syncserver.localsync.and.POSSyncServer;
import com.elvania.syncserver.localsync.and.POSSyncServerABGService;
import com.elvania.syncserver.localsync.service.AuditDataSyncService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.*;

public class DashboardJobsTest extends ActivatedApp {

	@Test
	public void statusFollowsTheServerStart() throws Exception {
		// The activation-success dialog is still showing when the test starts; its positive button
		// must hand over to the POS app, seen as the package of the last intent sent outside this
		// app.
		assertEquals("Sync Server activated successfully.", text(dlg(R.id.txtViewDialogContent)));
		tap(dlg(R.id.btnPositive2));
		List<Intent> out = host.outsideIntents();
		assertEquals(PosAppStandIn.PACKAGE, out.get(out.size() - 1).getComponent().getPackageName());
		// The service is stopped before the dashboard opens, so the new screen first finds it
		// missing and shows the not-running text in red.
		app.stopService(new Intent(app, POSSyncServerABGService.class));
		host.pump();
		host.open(DashboardActivity.class, new Intent());
		TextView status = (TextView) view(R.id.tvSyncServerStatus);
		assertEquals(str(R.string.msgSyncServerNotRunning), text(status));
		assertEquals(Color.RED, status.getCurrentTextColor());
		host.pump(); // the dashboard restarts the missing service; its "scsvrStarted" refreshes the text
		assertEquals(str(R.string.msgSyncServerRunning), text(status));
		assertEquals(Color.GREEN, status.getCurrentTextColor());
	}

	@Test
	public void restartDropsAndServesDevicesAgain() throws Exception {
		new Device("WT5");
		// The instance for index 0 is kept only to compare identities: assertNotSame proves the
		// restart built a new server object.
		POSSyncServer before = POSSyncServer.getInstance(0, app);
		drawer(0);
		assertEquals("Sync server restarted", ShadowToast.getTextOfLatestToast());
		assertNotSame(before, POSSyncServer.getInstance(0, app));
		// WT5 must first drop off the old server; only then does the second Device construction
		// prove the new server accepts it.
		until(() -> !connected("WT5"));
		new Device("WT5"); // served again: waits until connected
	}

	/**
	 * Common end state of the three deactivation routes: config gone from the cache, server and
	 * its service stopped, toast shown and screen finishing; the pump lets queued work finish
	 * before the checks.
	 */
	private void assertWiped() {
		host.pump();
		assertNull(RestoAppCache.getAppConfig(app));
		assertFalse(POSSyncServer.isSyncServerRunning());
		assertNull(host.service(POSSyncServerABGService.class));
		assertEquals("Sync server deactivated", ShadowToast.getTextOfLatestToast());
		assertTrue(host.screen().isFinishing());
	}

	@Test
	public void deactivateTellsDevicesWaitsForTheirSyncUploadsAndWipes() throws Exception {
		Device d = new Device("WT5");
		new Device("WT6").close(); // gone devices count as synced
		drawer(4);
		assertEquals(str(R.string.lblDeactivateAlert), text(dlg(R.id.txtViewDialogContent)));
		// The negative button must not reach any device: 300 ms later WT5 still has no SM message
		// carrying s4037.
		tap(dlg(R.id.btnNegative));
		host.run(300);
		assertNull(d.find("SM", "s4037"));
		drawer(4);
		tap(dlg(R.id.btnPositive));
		d.await("SM", "s4037");
		// Devices have been told but WT5 has not answered, so the config must still be there; only
		// the PM frame WT5 sends next lets the wipe go ahead.
		assertNotNull(RestoAppCache.getAppConfig(app));
		d.send(frame("WT5", "*", "PM", "WT5_1", "a1040", "s6045", null));
		until(() -> host.screen().isFinishing());
		assertWiped();
		// The uploaded archive carries today's date as MMddyyyy and ends in _trans_data.zip; the
		// key set is the failure message so a mismatch shows what was uploaded.
		String day = new SimpleDateFormat("MMddyyyy", Locale.US).format(new Date());
		assertTrue(cloud.files.keySet().toString(), cloud.files.keySet().stream().anyMatch(f -> f.contains(day) && f.endsWith("_trans_data.zip")));
	}

	@Test
	public void forceDeactivateWhenADeviceNeverReportsItsSync() throws Exception {
		Device d = new Device("WT5");
		drawer(4);
		tap(dlg(R.id.btnPositive));
		d.await("SM", "s4037");
		// WT5 never answers here, so the positive button must change to the force-deactivate label
		// within the longer wait of 75 passed to until.
		until(75, () -> dlg(R.id.btnPositive) != null && str(R.string.lblForceDeactivate).equals(text(dlg(R.id.btnPositive))));
		assertEquals(str(R.string.msgForceDeactivate), text(dlg(R.id.txtViewDialogContent)));
		assertNotNull(RestoAppCache.getAppConfig(app));
		assertFalse(cloud.files.isEmpty()); // uploaded whatever the devices did
		tap(dlg(R.id.btnPositive));
		assertWiped();
	}

	@Test
	public void posAppAsksForDeactivationWithoutConfirmation() throws Exception {
		host.open(DashboardActivity.class, new Intent().putExtra("isSyncServerDeactivateFromPos", true));
		until(() -> host.screen().isFinishing());
		assertWiped();
	}

	@Test
	public void onlyOwnersSeeTheFacilityAndPostLogs() throws Exception {
		// userType is overwritten on the cached config object itself, so every screen opened
		// afterwards reads WT instead of the type activation stored.
		Field type = AppConfigData.class.getDeclaredField("userType");
		type.setAccessible(true);
		type.set(RestoAppCache.getAppConfig(app), "WT");
		host.open(DashboardActivity.class, new Intent());
		assertEquals("Order Manager", text(((AppCompatActivity) host.screen()).getSupportActionBar().getCustomView()));
		host.open(AppLogsActivity.class, new Intent());
		tap(view(R.id.btnPostAppLogs2Cloud));
		// The 300 ms leave time for an AuditDataSyncService to start; none must appear and the
		// cloud must hold no audits.
		host.run(300);
		assertNull(host.service(AuditDataSyncService.class));
		assertTrue(cloud.audits.isEmpty());
	}
}
