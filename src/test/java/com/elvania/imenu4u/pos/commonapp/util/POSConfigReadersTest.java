/*
 * Checks the readers that turn stored configuration into values: RestoAppCache for the config and
 * app state, URLUtil for the server URL, and POSAppConfigsUtil, POSOrderConfigUtil and FeatureUtil
 * for the key/value map saved by the POS config handler. Each test starts from AppHost.reset, so
 * the defaults are read first, then a saved map, then the same map saved again with one value
 * changed.
 */
package com.elvania.imenu4u.pos.commonapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.vo.AppConfigData;
import com.elvania.syncserver.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class POSConfigReadersTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void activationStateAndServerURL() {
        assertNull(RestoAppCache.getAppConfig(app));
        // With no stored config the config reader gives null, while the app state reader still
        // returns an object.
        assertNotNull(RestoAppCache.getAppState(app));
        DatabaseManager.getInstance(app).getAppConfigDBHandler().createAppConfig(new AppConfigData());
        assertNotNull("a config stored without reinitialize is still found", RestoAppCache.getAppConfig(app));

        URLUtil.setServerURL(app, "http://cloud.example/app/");
        assertEquals("http://cloud.example/app/", URLUtil.getServerURL(app));
        URLUtil.clearURLs(app);
        assertEquals("", URLUtil.getServerURL(app));
    }

    @Test
    public void posConfigWithAndWithoutDownloadedValues() {
        // Defaults with no map saved: a 15-minute sync, an empty socket URL and every flag false.
        assertEquals(15, POSAppConfigsUtil.getDataSyncServiceRunninngFreqInMin(app));
        assertEquals("", POSAppConfigsUtil.getSocketIoServerUrl(app));
        assertFalse(POSAppConfigsUtil.isAllowRemoteConnection4Waiter(app));
        assertFalse(POSOrderConfigUtil.isSendValidationMsg(app, "H"));
        assertFalse(FeatureUtil.isShowExternalOrder(app));

        Map<String, String> config = new HashMap<>();
        config.put("APP_CONFIG_DATA_SYNC_FREQ_IN_MIN", "5");
        config.put("APP_CONFIG_SOCKET_IO_SERVER_URL", "http://127.0.0.1:3000");
        config.put("APP_CONFIG_ALLOW_REMOTE_CONN_4_WAITER", "Y");
        config.put("APP_CONFIG_SHOW_EXTERNAL_ORDER", "Y");
        // The codes are separated by a comma and a space; "H" after the space still matches while
        // "D" does not.
        config.put("ORD_CONFIG_SEND_VAL_MSG", "P, H");
        DatabaseManager.getInstance(app).getPOSConfigMapDBHandler().saveConfigMap(config);
        assertEquals(5, POSAppConfigsUtil.getDataSyncServiceRunninngFreqInMin(app));
        assertEquals("http://127.0.0.1:3000", POSAppConfigsUtil.getSocketIoServerUrl(app));
        assertTrue(POSAppConfigsUtil.isAllowRemoteConnection4Waiter(app));
        // No test-mode key was saved, so it stays false even though other keys are present.
        assertFalse(POSAppConfigsUtil.isAppTestModeEnabled(app));
        assertTrue(POSOrderConfigUtil.isSendValidationMsg(app, "H"));
        assertFalse(POSOrderConfigUtil.isSendValidationMsg(app, "D"));
        assertTrue(FeatureUtil.isShowExternalOrder(app));

        // The whole map is saved again with "0" for the frequency, and the reader falls back to
        // the default of 15.
        config.put("APP_CONFIG_DATA_SYNC_FREQ_IN_MIN", "0");
        DatabaseManager.getInstance(app).getPOSConfigMapDBHandler().saveConfigMap(config);
        assertEquals("0 would re-fire the alarm at once", 15, POSAppConfigsUtil.getDataSyncServiceRunninngFreqInMin(app));
    }
}
