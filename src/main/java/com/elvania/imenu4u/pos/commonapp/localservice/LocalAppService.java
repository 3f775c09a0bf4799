package com.elvania.imenu4u.pos.commonapp.localservice;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.imenu4u.pos.commonapp.vo.AppStateData;

import java.io.File;

import timber.log.Timber;

/**
 * App state: the DB rows behind RestoAppCache (polling time, GCM key, tech properties) and the
 * values kept in the "iMenu4u" preferences.
 */
public class LocalAppService extends CommonLocalService {

    private static final String PREFS = "iMenu4u";
    /** A data-sync run older than this counts as ended (its process was killed before it reset the time). */
    private static final long DATA_SYNC_STALE_MS = 30 * 60 * 1000L;

    public LocalAppService(Context context) {
        super(context);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void putLong(String key, long value) {
        prefs().edit().putLong(key, value).commit();
    }

    /** True after activation/deactivation, false once the POS app was opened. */
    public void changeAppFirstLaunchPref4Activation(boolean firstLaunch) {
        prefs().edit().putBoolean("isAppFirstTimeLaunched", firstLaunch).commit();
    }

    public boolean isAppFirstTimeLaunched() {
        return prefs().getBoolean("isAppFirstTimeLaunched", true);
    }

    /** The base, facility and client folders under the app's external files. */
    public void createAppFolders() {
        File clientFolder = new File(context.getExternalFilesDir(null), "iServe4uPOS/facility/client");
        if (!clientFolder.isDirectory() && !clientFolder.mkdirs())
            Timber.e("App folders not created: %s", clientFolder);
    }

    /** Read back as RestoAppCache.getAppState(ctx).getLastPollingSerRunningTime(). */
    public void updateLastPollingTime(long time) {
        ContentValues values = new ContentValues();
        values.put("LAST_POLLING_SER_RUNNING_TIME", time);
        DatabaseManager.getInstance(context).getAppStateDBHandler().updateAppState(values);
        RestoAppCache.reinitializeAppState(context);
    }

    /** Back to a blank state row (not activated, never polled). */
    public void resetAppStateInDB() {
        DatabaseManager.getInstance(context).getAppStateDBHandler().saveAppState(new AppStateData());
        RestoAppCache.reinitializeAppState(context);
    }

    /** Removes the tech properties (the app config row): the server is no longer activated. */
    public void deleteTechProp() {
        DatabaseManager.getInstance(context).getAppConfigDBHandler().deleteAppConfig();
        RestoAppCache.reinitializeAppConfig(context);
    }

    public void updateGCMRegKey(String fcmToken, boolean refreshCache) {
        DatabaseManager.getInstance(context).getAppConfigDBHandler().updateGcmServerKey(fcmToken);
        if (refreshCache)
            RestoAppCache.reinitializeAppConfig(context);
    }

    public void setDataUpdatedSyncServiceRunningTime(long time) {
        putLong("dataSyncRunningTime", time);
    }

    /** Running while a start time is set that is not stale. */
    public boolean isDataUpdatesSyncServiceRunning() {
        long startTime = prefs().getLong("dataSyncRunningTime", 0);
        return startTime > 0 && System.currentTimeMillis() - startTime < DATA_SYNC_STALE_MS;
    }

    public void setSyncServiceRunningTime(long time) {
        putLong("syncServiceRunningTime", time);
    }

    public void setLastOrderSyncTime(long time) {
        putLong("lastOrderSyncTime", time);
    }

    public void setLastOrderTime(long lastOrderTime) {
        putLong("lastOrderTimeUI", lastOrderTime);
    }

    public long getLastOrderTime() {
        return prefs().getLong("lastOrderTimeUI", 0);
    }

    public void setLastReservationTime(long time) {
        putLong("lastReservationTime", time);
    }

    public long getLastReservationTime() {
        return prefs().getLong("lastReservationTime", 0);
    }

    public void updateLastInternetOffTime(long time) {
        putLong("lastInternetOffTime", time);
    }

    public void updateDispOrderIdResetTime(long time) {
        putLong("dispOrderIdResetTime", time);
    }

    public void setLastOrderId(int id) {
        prefs().edit().putInt("lastOrderId", id).commit();
    }

    public void setLastSeenCustomerOrderId(int id) {
        prefs().edit().putInt("lastSeenCustomerOrderId", id).commit();
    }

    public void changeCurrentOIPId(String id) {
        prefs().edit().putString("currentOIPId", id).commit();
    }

    public void savePaypalHereToken(String token) {
        prefs().edit().putString("paypalHereToken", token).commit();
    }
}
