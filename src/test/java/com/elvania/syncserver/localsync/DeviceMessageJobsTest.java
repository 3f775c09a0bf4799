/*
 * Sends socket messages that the sync server acts on itself, and checks what it stores and whom it
 * answers. A waiter's order create is stored and relayed to the order manager. A login answers
 * with the open orders, records the login and tells the order manager. An order-manager login
 * activates the order manager. A POS-config change pulls the new sync frequency from the cloud
 * stub. A hash-key request is answered only to the asking device.
 */
package com.elvania.syncserver.localsync;

import android.database.DatabaseUtils;

import com.elvania.imenu4u.pos.commonapp.db.RestaurantAppDataBase;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalOrderService;
import com.elvania.imenu4u.pos.commonapp.util.POSAppConfigsUtil;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.syncserver.ActivatedApp;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;

/** Device messages the sync server processes itself. */
public class DeviceMessageJobsTest extends ActivatedApp {

	@Test
	public void orderCreateAndLogins() throws Exception {
		Device wt = new Device("WT501"), om = new Device("OM3");
		wt.publish("g1", "a1034", "s003", new JSONObject().put("orderData", "{\"ordUID\":\"o1\",\"displayOrderId\":7}"));
		assertEquals("o1", om.body("s6020").getString("ordUID"));
		assertEquals(7, new LocalOrderService(app).getOrderDataByOdUID("o1").getDisplayOrderId());

		wt.publish("g2", "a1034", "s6019", new JSONObject().put("usrObjId", "501").put("usrObjType", "WT"));
		assertEquals("o1", wt.body("s6008").getString("ordUID"));
		// Waits for the s6048 message to the waiter so the login handling has run before the order
		// manager's status message is read.
		wt.await("SM", "s6048");
		JSONObject status = om.body("s4036");
		assertEquals("501 Y", status.getInt("waiterId") + " " + status.getString("actStatus"));
		// The login status message reaches the order manager but is not echoed to the waiter who
		// logged in.
		assertNull(wt.find("SM", "s4036"));
		assertEquals("Y", DatabaseUtils.stringForQuery(RestaurantAppDataBase.getDatabase(),
				"SELECT LOGIN_STATUS FROM WAITER_LIST_MASTER WHERE WAITER_ID = ?", new String[]{"501"}));

		assertFalse(RestoAppCache.getAppState(app).isOrderManagerActivated());
		om.publish("g3", "a1034", "s6019", new JSONObject().put("usrObjId", "401").put("usrObjType", "OM"));
		// Activation happens after the publish returns, so it is polled for rather than asserted
		// at once.
		until(() -> RestoAppCache.getAppState(app).isOrderManagerActivated());
	}

	@Test
	public void restaurantChangesAndHashKeys() throws Exception {
		Device wt = new Device("WT501"), om = new Device("OM3");
		// The cloud stub will answer the config refresh with 40 minutes, which the app must pick
		// up after the s2026 change notice.
		cloud.setPosConfig("APP_CONFIG_DATA_SYNC_FREQ_IN_MIN", "40");
		om.publish("g1", "a1040", "s2026", new JSONObject().put("mapHasChanges", new JSONObject().put("hasChanges4POSConfig", "Y")));
		until(() -> POSAppConfigsUtil.getDataSyncServiceRunninngFreqInMin(app) == 40);

		om.publish("g2", "a1034", "s6004", new JSONObject().put("orderData", "{\"ordUID\":\"o2\",\"displayOrderId\":8}"));
		wt.publish("g3", "a1034", "s4041", null);
		JSONObject key = wt.body("s4042");
		assertEquals("o2", key.getString("ordUID"));
		assertFalse(key.getString("ordHashKey").isEmpty());
		// The key goes back only to the requesting waiter, not to the order manager that created
		// the order.
		assertNull(om.find("SM", "s4042"));
	}
}
