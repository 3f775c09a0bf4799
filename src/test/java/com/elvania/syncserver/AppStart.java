package com.elvania.syncserver;

import android.content.Intent;

import com.elvania.stubs.posapp.PosAppStandIn;
import com.elvania.syncserver.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.cloud.CloudStandIn;

/**
 * The start: launches the app as Android would (real application, SplashActivity from the launcher)
 * with the cloud and POS app stand-ins, keeps it serving (sync server on 8080 once activated) and
 * prints what the screen shows whenever it changes. Not part of `mvn -B test`; run it with
 * `mvn -B test -Dtest=AppStart [-Dstart.seconds=N] [-Dstart.key=K] [-Dstart.cloudPort=P] [-Dstart.relay=URL]`
 * (seconds 0 = until stopped with Ctrl-C).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void run() throws Exception {
		long seconds = Long.getLong("start.seconds", 0);
		String key = System.getProperty("start.key", "SYNC-KEY-1");
		CloudStandIn cloud = CloudStandIn.start(Integer.getInteger("start.cloudPort", 0), key, System.getProperty("start.relay", ""));
		System.out.println("cloud stand-in at " + cloud.url() + ", activation key " + key);
		PosAppStandIn.install(AppHost.app(), key, cloud.url());

		AppHost host = new AppHost();
		AppHost.port = 8080; // the app's own port, as on a device
		host.open(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
		String shown = null;
		while (System.currentTimeMillis() < end) {
			if (!host.describeScreen().equals(shown)) {
				shown = host.describeScreen();
				System.out.println("screen: " + shown);
			}
			host.run(500);
		}
		AppHost.reset();
		cloud.stop();
	}
}
