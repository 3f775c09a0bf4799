/*
 * Runs device activation against the cloud and keeps the local setup tables in line with it.
 * authenticateUserCommon stores a first app config from the activation answer. downloadSetupData
 * then calls syncSetupData, which builds its request from that stored config, so these calls must
 * run in that order. syncSetupData replaces order managers, waiters and tables when asked, then
 * saves the POS config map, rewrites the app config and app state, and refreshes RestoAppCache.
 * syncGCMKeyWithServer sends the FCM key and only logs problems.
 */
package com.elvania.imenu4u.pos.commonapp.remoteservice;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.common.exception.ApplicationException;
import com.elvania.imenu4u.pos.commonapp.common.service.ServerCommunicationService;
import com.elvania.imenu4u.pos.commonapp.common.vo.ResponseVO;
import com.elvania.imenu4u.pos.commonapp.common.vo.RowVO;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.imenu4u.pos.commonapp.vo.AppConfigData;
import com.elvania.imenu4u.pos.commonapp.vo.OrderManagerData;
import com.elvania.imenu4u.pos.commonapp.vo.WaiterData;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Activation (a1001/s2001), setup data (a1001/s2002) and the FCM key (a1001/s2003). The device
 * counts as activated once downloadSetupData has stored the app configuration.
 */
public class RemoteUserService extends ServerCommunicationService {

    public RemoteUserService(Context context) {
        super(context);
    }

    /**
     * requestURL ends with "?".
     * Returns "Y" and keeps the ids the cloud answered; a refused key throws.
     */
    public String authenticateUserCommon(String userName, String password, String fcmRegToken, String appSourceIp,
                                         String activationKey, String requestURL) throws ApplicationException {
        // A plain map and the given requestURL are used, not createRequestObject, so nothing from
        // a stored config goes into this request.
        Map<String, String> params = new HashMap<>();
        params.put("userName", userName);
        params.put("password", password);
        params.put("fcmRegToken", fcmRegToken);
        params.put("appSourceIp", appSourceIp);
        params.put("activationKey", activationKey);
        ResponseVO responseVO = processServerRequest(requestURL, params, "a1001", "s2001", false);
        if (!isSuccess(responseVO)) {
            // A refusal without errors still throws, with the fixed text "Activation refused".
            throw new ApplicationException(responseVO.hasErrors() ? responseVO.getErrorMessage() : "Activation refused");
        }
        RowVO row = responseVO.getTable().getRow(0);
        // The FCM token is kept in the config as gcmServerKey; syncSetupData copies it forward
        // from the stored config so it survives later rewrites.
        row.put("gcmServerKey", fcmRegToken);
        DatabaseManager.getInstance(context).getAppConfigDBHandler().createAppConfig(toBean(row, AppConfigData.class));
        return "Y";
    }

    /**
     * Stores the setup data. On failure the configuration kept by the activation is removed again,
     * so the device stays not activated.
     */
    public void downloadSetupData(Handler uiHandler) throws ApplicationException {
        try {
            // A first setup pulls all three parts.
            syncSetupData(true, true, true);
            sendMessage(uiHandler, "Setup data downloaded", false);
        } catch (Exception e) {
            DatabaseManager.getInstance(context).getAppConfigDBHandler().deleteAppConfig();
            // Reloading after the delete keeps RestoAppCache from serving the config that was just
            // removed.
            RestoAppCache.reinitializeAppConfig(context);
            sendMessage(uiHandler, "Setup data download failed: " + e.getMessage(), true);
            // Other exceptions are wrapped with only their message, so their cause and stack are
            // not chained.
            throw e instanceof ApplicationException ? (ApplicationException) e : new ApplicationException(e.getMessage());
        }
    }

    /**
     * Pulls the setup data and stores the app configuration and state, plus the POS config, the
     * order managers and waiters, and the restaurant tables when asked.
     */
    void syncSetupData(boolean posConfig, boolean users, boolean tables) throws ApplicationException {
        DatabaseManager dbm = DatabaseManager.getInstance(context);
        // The stored config supplies the request fields and the FCM key and is dereferenced below,
        // so a config must already be stored.
        AppConfigData stored = dbm.getAppConfigDBHandler().getAppConfig();
        ResponseVO responseVO = processServerRequestInSyncMode(createRequestObject(stored), "a1001", "s2002");
        if (!isSuccess(responseVO)) {
            throw new ApplicationException(responseVO.hasErrors() ? responseVO.getErrorMessage() : "No setup data");
        }
        // Row 0 holds the app configuration and also passes through the record loop below, where
        // its recType decides whether anything more is done with it.
        RowVO app = responseVO.getTable().getRow(0);
        app.put("gcmServerKey", stored.getGcmServerKey());
        AppConfigData config = toBean(app, AppConfigData.class);
        Map<String, String> configMap = new HashMap<>();
        // Flagged lists are cleared before the loop, so each one is replaced rather than merged.
        if (users) {
            dbm.getOrderManagerListDBHandler().deleteOrderManagerList();
            dbm.getWaiterListDBHandler().deleteWaiterList();
        }
        if (tables) {
            dbm.getRestaurantTableDBHandler().deleteRestaurantTables();
        }
        for (RowVO row : responseVO.getTable()) {
            // String.valueOf turns a missing recType into "null", which matches no type, so such
            // rows are skipped.
            String recType = String.valueOf(row.get("recType"));
            // Each CFG row adds one key/value pair to the POS config map; a repeated key keeps the
            // last value.
            if (posConfig && recType.equals("CFG")) {
                configMap.put(row.get("key"), row.get("value"));
            } else if (users && recType.equals("OM")) {
                dbm.getOrderManagerListDBHandler().createRecord(toBean(row, OrderManagerData.class));
            } else if (users && recType.equals("WT")) {
                dbm.getWaiterListDBHandler().createRecord(toBean(row, WaiterData.class));
            } else if (tables && recType.equals("TBL")) {
                // Table id and modified time are parsed strictly: a missing or non-numeric value
                // throws NumberFormatException, which is not an ApplicationException.
                dbm.getRestaurantTableDBHandler().createRecord(Integer.parseInt(row.get("tableId")), config.getRestaurantId(),
                        Long.parseLong(row.get("modifiedTime")));
            }
        }
        // The map is saved whenever posConfig is set, even when no CFG row came.
        if (posConfig) {
            dbm.getPOSConfigMapDBHandler().saveConfigMap(configMap);
        }
        // The app config is rewritten on every call, whatever flags are set.
        dbm.getAppConfigDBHandler().createAppConfig(config);
        ContentValues state = new ContentValues();
        state.put("FACILITY_ID", config.getFacilityId());
        state.put("SELECTED_RESTO_ID", config.getRestaurantId());
        state.put("SELECTED_RESTO_NAME", app.get("restaurantName"));
        // The cloud's lastModifiedTime becomes the app state's last sync time, which the
        // restaurant change check sends on its next run.
        state.put("LAST_SYNC_TIME", Long.parseLong(app.get("lastModifiedTime")));
        dbm.getAppStateDBHandler().updateAppState(state);
        // The caches are reloaded last, so readers of RestoAppCache see the new config and state.
        RestoAppCache.reinitializeAppConfig(context);
        RestoAppCache.reinitializeAppState(context);
    }

    /** Tells the cloud this device's FCM key; failures are only logged. */
    public void syncGCMKeyWithServer(String fcmKey) {
        // A null or empty key ends the call without a request.
        if (fcmKey == null || fcmKey.isEmpty()) {
            return;
        }
        try {
            Map<String, String> params = createRequestObject(RestoAppCache.getAppConfig(context));
            params.put("fcmRegToken", fcmKey);
            ResponseVO responseVO = processServerRequestInSyncMode(params, "a1001", "s2003");
            // A refused key is only logged; the caller gets no signal.
            if (!isSuccess(responseVO)) {
                Timber.w("syncGCMKeyWithServer: %s", responseVO.getErrorMessage());
            }
        } catch (ApplicationException e) {
            Timber.e(e, "syncGCMKeyWithServer");
        }
    }

    private void sendMessage(Handler uiHandler, String text, boolean isError) {
        // With a null handler the message is dropped.
        if (uiHandler != null) {
            Message msg = new Message();
            Bundle data = new Bundle();
            // Receivers read the text under "msg" and the error flag under "isError".
            data.putString("msg", text);
            data.putBoolean("isError", isError);
            msg.setData(data);
            uiHandler.sendMessage(msg);
        }
    }
}
