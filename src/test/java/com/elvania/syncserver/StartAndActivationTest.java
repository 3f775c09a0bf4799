/*
 * Robolectric tests that start the app from SplashActivity against a CloudStandIn that accepts
 * KEY-1, and check which screen it settles on. Whether a PosAppStandIn is installed, and with
 * which key and URL, decides the path: activation with the dashboard, an install or open offer, or
 * an activation error. Each test gets a new AppHost and cloud. tearDown resets AppHost's static
 * state and stops the cloud, so nothing carries into the next test. startUntil is the shared wait:
 * it opens the splash screen and advances the host until the screen text contains what the test
 * expects.
 */
package com.elvania.syncserver;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.elvania.imenu4u.iserve4u.R;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.stubs.posapp.PosAppStandIn;
import com.elvania.syncserver.localsync.and.POSSyncServer;
import com.elvania.syncserver.localsync.and.POSSyncServerABGService;
import com.elvania.syncserver.ui.DashboardActivity;
import com.elvania.syncserver.ui.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.cloud.CloudStandIn;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StartAndActivationTest {

	private CloudStandIn cloud;
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		cloud = CloudStandIn.start(0, "KEY-1", "");
	}

	@After
	public void tearDown() {
		AppHost.reset();
		cloud.stop();
	}

	/**
	 * Opens SplashActivity with a bare MAIN intent, then polls describeScreen up to 100 times and
	 * advances the host 100 ms each round, so it waits about 10 s of host time. The final assert
	 * passes the whole screen text as its message, so a failure shows what was actually on screen.
	 */
	private void startUntil(String expected) throws InterruptedException {
		host.open(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		for (int i = 0; i < 100 && !host.describeScreen().contains(expected); i++) {
			host.run(100);
		}
		assertTrue(host.describeScreen(), host.describeScreen().contains(expected));
	}

	@Test
	public void freshStartActivatesThroughThePosAppAndOpensTheRunningDashboard() throws Exception {
		// The key matches the one the cloud was started with, and the URL points at that cloud, so
		// activation can go through the POS app and succeed.
		PosAppStandIn.install(AppHost.app(), "KEY-1", cloud.url());
		startUntil("DashboardActivity: Sync server is running");
		assertNotNull(RestoAppCache.getAppConfig(AppHost.app()));
		assertTrue(AndroidAppUtil.isDeviceActivated(AppHost.app()));
		assertNotNull(host.service(POSSyncServerABGService.class));
		assertTrue(POSSyncServer.isSyncServerRunning());

		// Activated: the next start goes straight to the dashboard.
		host.open(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		// A single pump instead of startUntil: an activated app has to reach the dashboard on the
		// first pass, with no activation round trip.
		host.pump();
		assertTrue(host.describeScreen(), host.describeScreen().startsWith("DashboardActivity"));
	}

	@Test
	public void activationScreenOffersThePosAppWhenItCannotActivate() throws Exception {
		// No POS app is installed yet, so activation fails and the btnInstall button offers to
		// install it.
		startUntil(AppHost.app().getString(R.string.lblSyncServerActivationErrorMsg));
		Button install = host.screen().findViewById(R.id.btnInstall);
		assertEquals(View.VISIBLE, install.getVisibility());
		assertEquals(AppHost.app().getString(R.string.lblInstallPOS), install.getText().toString());

		// With a null key and URL the splash screen shows the login error instead, and the same
		// button now opens the POS app rather than installing it.
		PosAppStandIn.install(AppHost.app(), null, null);
		startUntil(AppHost.app().getString(R.string.lblSyncServerLoginErrorMsg));
		install = host.screen().findViewById(R.id.btnInstall);
		assertEquals(AppHost.app().getString(R.string.lblOpenPOS), install.getText().toString());
		install.performClick();
		host.pump();
		// Clicking leaves the app. The first intent sent outside the app must target the POS app's
		// package.
		assertEquals(PosAppStandIn.PACKAGE, host.outsideIntents().get(0).getComponent().getPackageName());

		// WRONG differs from the cloud's KEY-1, so activation fails. No app config is stored and
		// btnRetry becomes visible.
		PosAppStandIn.install(AppHost.app(), "WRONG", cloud.url());
		startUntil("Error occurred while activating");
		assertNull(RestoAppCache.getAppConfig(AppHost.app()));
		assertEquals(View.VISIBLE, host.screen().findViewById(R.id.btnRetry).getVisibility());
	}
}
