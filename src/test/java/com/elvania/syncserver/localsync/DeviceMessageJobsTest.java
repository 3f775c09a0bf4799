package com.elvania.syncserver.localsync;

import android.database.DatabaseUtils;

import com.elvania.imenu4u.pos.commonapp.db.RestaurantAppDataBase;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalOrderService;
import com.elvania.imenu4u.pos.commonapp.util.POSAppConfigsUtil;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.syncserver.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** Device messages the sync server processes itself. */
@RunWith(RobolectricTestRunner.class)
public class DeviceMessageJobsTest extends SyncCase {

	private void publish(Device d, String g, String a, String s, JSONObject b) throws Exception {
		d.send(frame(d.id, "*", "PM", g, a, s, b));
		d.await("PA", g);
	}

	@Test
	public void orderCreateAndLogins() throws Exception {
		Device wt = new Device("WT501", false), om = new Device("OM3", false);
		publish(wt, "g1", "a1034", "s003", new JSONObject().put("orderData", "{\"ordUID\":\"o1\",\"displayOrderId\":7}"));
		assertEquals("o1", om.await("SM", "s6020").getJSONObject("b").getString("ordUID"));
		assertEquals(7, new LocalOrderService(AppHost.app()).getOrderDataByOdUID("o1").getDisplayOrderId());

		publish(wt, "g2", "a1034", "s6019", new JSONObject().put("usrObjId", "501").put("usrObjType", "WT"));
		assertEquals("o1", wt.await("SM", "s6008").getJSONObject("b").getString("ordUID"));
		wt.await("SM", "s6048");
		JSONObject status = om.await("SM", "s4036").getJSONObject("b");
		assertEquals("501 Y", status.getInt("waiterId") + " " + status.getString("actStatus"));
		assertNull(wt.find("SM", "s4036"));
		assertEquals("Y", DatabaseUtils.stringForQuery(RestaurantAppDataBase.getDatabase(),
				"SELECT LOGIN_STATUS FROM WAITER_LIST_MASTER WHERE WAITER_ID = ?", new String[]{"501"}));

		assertFalse(RestoAppCache.getAppState(AppHost.app()).isOrderManagerActivated());
		publish(om, "g3", "a1034", "s6019", new JSONObject().put("usrObjId", "401").put("usrObjType", "OM"));
		until(() -> RestoAppCache.getAppState(AppHost.app()).isOrderManagerActivated());
	}

	@Test
	public void restaurantChangesAndHashKeys() throws Exception {
		Device wt = new Device("WT501", false), om = new Device("OM3", false);
		cloud.setPosConfig("APP_CONFIG_DATA_SYNC_FREQ_IN_MIN", "40");
		publish(om, "g1", "a1040", "s2026", new JSONObject().put("mapHasChanges", new JSONObject().put("hasChanges4POSConfig", "Y")));
		until(() -> POSAppConfigsUtil.getDataSyncServiceRunninngFreqInMin(AppHost.app()) == 40);

		publish(om, "g2", "a1034", "s6004", new JSONObject().put("orderData", "{\"ordUID\":\"o2\",\"displayOrderId\":8}"));
		publish(wt, "g3", "a1034", "s4041", null);
		JSONObject key = wt.await("SM", "s4042").getJSONObject("b");
		assertEquals("o2", key.getString("ordUID"));
		assertFalse(key.getString("ordHashKey").isEmpty());
		assertNull(om.find("SM", "s4042"));
	}
}
