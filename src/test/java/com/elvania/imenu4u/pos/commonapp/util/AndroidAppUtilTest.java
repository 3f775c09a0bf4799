/*
 * Checks AndroidAppUtil against the state the app keeps in its database and RestoAppCache. The
 * tests cover device activation and device ids from the stored app config, server URLs from
 * URLUtil, the choice and zipping of day-wise log files, and pairing hash codes and order hash
 * keys. setUp resets the process-wide singletons and reloads the config cache before each test,
 * and storeConfig writes a config row and then reloads the cache.
 */
package com.elvania.imenu4u.pos.commonapp.util;

import static org.junit.Assert.*;

import android.app.Application;

import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalAppService;
import com.elvania.imenu4u.pos.commonapp.vo.AppConfigData;
import com.elvania.imenu4u.pos.commonapp.vo.OrderData;
import com.elvania.syncserver.AppHost;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidAppUtilTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
		app = RuntimeEnvironment.getApplication();
		RestoAppCache.reinitializeAppConfig(app);
	}

	private void storeConfig(String json) {
		DatabaseManager.getInstance(app).getAppConfigDBHandler().createAppConfig(new Gson().fromJson(json, AppConfigData.class));
		RestoAppCache.reinitializeAppConfig(app);
	}

	@Test
	public void deviceIsActivatedOnlyBetweenSetupDownloadAndDeactivation() {
		assertFalse(AndroidAppUtil.isDeviceActivated(app));
		assertEquals("", AndroidAppUtil.getCurrentDeviceId(app));

		// Login stored the config, the setup data (user) is not there yet.
		storeConfig("{\"facilityId\":201}");
		assertNotNull(RestoAppCache.getAppConfig(app));
		// A config holding only facilityId counts as status 0; adding userType and
		// currentLoginPersonId raises it to 1.
		assertEquals(0, AndroidAppUtil.getDeviceActivatedStatus(app));

		storeConfig("{\"facilityId\":201,\"userType\":\"OM\",\"currentLoginPersonId\":12}");
		assertEquals(1, AndroidAppUtil.getDeviceActivatedStatus(app));
		// The current device id joins "SS" with person 12 to give "SS12", while getDeviceId joins
		// any prefix and number, as in "WT" with 5 giving "WT5".
		assertEquals("SS12", AndroidAppUtil.getCurrentDeviceId(app));
		assertEquals("WT5", AndroidAppUtil.getDeviceId("WT", 5));
		assertTrue(AndroidAppUtil.isOrderManagerLoggedIn(app));

		// What UserMediator.deactivateServer does to the app state and tech properties.
		LocalAppService appService = new LocalAppService(app);
		// Clearing the app state and the tech properties is enough to make the device not
		// activated again, with an empty id.
		appService.resetAppStateInDB();
		appService.deleteTechProp();
		assertFalse(AndroidAppUtil.isDeviceActivated(app));
		assertEquals("", AndroidAppUtil.getCurrentDeviceId(app));
	}

	@Test
	public void serverUrlsComeFromTheStoredUrlWithSeparator() {
		// With no stored URL the first array element is an empty string, not a null or empty
		// array.
		assertEquals("", AndroidAppUtil.getServerURL(app, "")[0]);

		URLUtil.setServerURL(app, "http://cloud.example/api");
		// A "/" is added after the stored URL, and the request processor URL appends
		// "AppRequestProcessor?" to that.
		assertArrayEquals(new String[]{"http://cloud.example/api/"}, AndroidAppUtil.getServerURL(app, ""));
		assertEquals("http://cloud.example/api/AppRequestProcessor?", AndroidAppUtil.getAppRequestProcessorURL(app));

		URLUtil.clearURLs(app);
		assertEquals("", AndroidAppUtil.getServerURL(app, "")[0]);
	}

	@Test
	public void dayWiseLogFilesAndTheirZip() throws Exception {
		// dayEnd is dayStart plus 86,399,999 ms, the last millisecond of a 24-hour span. File b
		// lands one ms past it and is left out; the zip's time falls inside but it is still
		// excluded.
		long dayStart = 1_700_000_000_000L, dayEnd = dayStart + 86_399_999L;
		File folder = new File(AndroidAppUtil.getLogFolderPathOfDocDirectory(app));
		File inDay = file(folder, "logcat_a.txt", dayStart + 1000);
		file(folder, "logcat_b.txt", dayEnd + 1);
		file(folder, "x_logs.zip", dayStart + 2000);

		List<File> logs = AndroidAppUtil.getDayWiseLogFiles(app, dayStart, dayEnd);
		assertEquals(Collections.singletonList(inDay), logs);

		// Null entries are skipped; a list of nothing but null gives null and writes no file.
		File zip = AndroidAppUtil.makeDayWiseZipFile(Arrays.asList(null, inDay), folder.getPath(), "d_logs.zip");
		assertTrue(zip.length() > 0);
		assertNull(AndroidAppUtil.makeDayWiseZipFile(Arrays.asList((File) null), folder.getPath(), "none.zip"));
		assertFalse(new File(folder, "none.zip").exists());
	}

	private static File file(File folder, String name, long modified) throws Exception {
		File file = new File(folder, name);
		assertTrue(file.createNewFile());
		assertTrue(file.setLastModified(modified));
		return file;
	}

	private static float hashKey(String orderJson, int items, int options) {
		return OrderUtil.generateHashkey(new Gson().fromJson(orderJson, OrderData.class), items, options);
	}

	@Test
	public void pairingCodesAndOrderHashKeys() {
		// The code a customer-facing device sends for OM 12, compared ignoring case.
		assertEquals(Integer.toHexString("OM12".hashCode()).toUpperCase(), AndroidAppUtil.getHashCode(AndroidAppUtil.getDeviceId("OM", 12)));
		assertNotEquals(AndroidAppUtil.getHashCode("OM12"), AndroidAppUtil.getHashCode("WT12"));

		String json = "{\"totalAmount\":25.5,\"tipAmount\":2,\"amountPaid\":10}";
		float key = hashKey(json, 3, 1);
		// Sent as JSON text (s4042) and read back with Float.parseFloat.
		assertTrue(AndroidAppUtil.compareFloatNearBy(key, Float.parseFloat(String.valueOf((double) hashKey(json, 3, 1)))));
		assertFalse(AndroidAppUtil.compareFloatNearBy(key, hashKey(json, 4, 1)));
		assertFalse(AndroidAppUtil.compareFloatNearBy(key, hashKey(json.replace("\"tipAmount\":2", "\"tipAmount\":3"), 3, 1)));
		// 2.001 and 2 compare as equal, so compareFloat allows at least 0.001 of difference; 2.5
		// against 2 gives a positive result.
		assertEquals(0, AndroidAppUtil.compareFloat(2.001f, 2f));
		assertTrue(AndroidAppUtil.compareFloat(2.5f, 2f) > 0);
	}
}
