/*
 * Shows the sync server dashboard with three parts: a status line that turns green or red
 * depending on whether the sync server is running, a blinking banner while battery optimization
 * still applies to the app, and a navigation drawer whose entries open the message, log and device
 * screens, restart the server or start deactivation. The status is refreshed on every resume and
 * whenever a local "scsvrStarted" broadcast arrives while the screen is in the foreground.
 * Deactivation runs in DeactivateSyncServerTask, and the confirm, force and go-back dialogs report
 * back through onDialogPositiveButtonClicked, keyed by their AppConstants action codes.
 */
package com.elvania.syncserver.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvania.imenu4u.iserve4u.R;
import com.elvania.imenu4u.pos.commonapp.common.task.RestoCommonTask;
import com.elvania.imenu4u.pos.commonapp.common.util.AndroidToastUtil;
import com.elvania.imenu4u.pos.commonapp.common.util.DateUtil;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalAppService;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.syncserver.cloudsync.remoteservice.CloudOrderSyncService;
import com.elvania.syncserver.common.and.service.PosServiceManager;
import com.elvania.syncserver.common.util.AppConstants;
import com.elvania.syncserver.common.util.POSAndroidAppUtil;
import com.elvania.syncserver.localsync.and.POSSyncServer;
import com.elvania.syncserver.localsync.mediators.ServerQueueMessageMediator;
import com.elvania.syncserver.localsync.mediators.UserMediator;
import com.elvania.syncserver.localsync.vo.RestoDrawerItem;
import com.elvania.syncserver.localsync.vo.RestoFeature;
import com.elvania.syncserver.ui.util.NavigationUtil;

import java.util.ArrayList;
import java.util.Date;

import timber.log.Timber;

public class DashboardActivity extends CommonActionBarActivity implements DialogButtonClickListener{

    private static final String CLASS_ID = "DashboardActivity:";

    /**
     * Looked up lazily on first use by showSyncServerRunningStatus and checkBatteryOptSetting,
     * which both run on every resume.
     */
    TextView tvSyncServerStatus, tvBatteryOptDisable;

    /**
     * Built in setupDrawers; the toggle also handles toolbar home clicks in onOptionsItemSelected,
     * and onBackPressed reads the drawer's open state.
     */
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle actionBarDrawerToggle;

    /**
     * The toolbar field must be assigned before setUpToolbar and setupDrawers, because the drawer
     * toggle is bound to that toolbar.
     */
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        toolbar = findViewById(R.id.toolbar);
        setUpToolbar(getString(R.string.app_name));
        // The title is the facility name when an order manager or restaurant owner is logged in,
        // and the user name otherwise.
        setToolbarTitleWithLogo(AndroidAppUtil.isOrderManagerOrRestOwnerLoggedIn(getApplicationContext()) ? RestoAppCache.getAppConfig(this).getFacilityName() : RestoAppCache.getAppConfig(this).getUserName());
        setupDrawers();

        // The drawer icon is set on the toolbar after the toggle has been created.
        toolbar.setNavigationIcon(R.drawable.ic_drawer);

        // Asks for the exemption only when it is not already granted; if the user declines, the
        // banner from checkBatteryOptSetting keeps offering it.
        if (!AndroidAppUtil.isIgnoringBatteryOptimizations(getApplicationContext())) {
            AndroidAppUtil.requestIgnoreBatteryOptimization(this);
        }

        requestPermissionsForNotification();

        AppUpdateHelper updateHelper = new AppUpdateHelper(this);
        updateHelper.checkAppUpdateWithGooglePlay(false);

        // Checks the required background services each time the dashboard is created.
        new PosServiceManager(getApplicationContext()).checkRequiredServicesIsRunning();

        // When the launch intent carries this extra as true, deactivation starts at once without a
        // confirmation dialog, using the same steps as a confirmed DIALOG_ACTION_Deactivate; a
        // missing extra defaults to false.
        if(getIntent().getBooleanExtra("isSyncServerDeactivateFromPos", false)){
            UserMediator mediatorObj = new UserMediator(appContext);
            mediatorObj.sendDeactivationMsgToAllDevices();
            Timber.i("Deactivating SyncServer") ;
            DeactivateSyncServerTask deactivateTask = new DeactivateSyncServerTask(DashboardActivity.this, true,  "Deactivating SyncServer...");
            deactivateTask.executeParallelly();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered here and removed in onPause, so broadcasts only update the
        // screen while it is in the foreground.
        registerBroadcastReceiver();
        // Re-checked on every resume because the user may have changed the exemption in system
        // settings while away.
        checkBatteryOptSetting();
        showSyncServerRunningStatus();
    }

    @Override
    protected void onPause() {
        unregisterBroadcastReceiver();
        super.onPause();
    }

    private void registerBroadcastReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("scsvrStarted");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, intentFilter);
    }

    private void unregisterBroadcastReceiver(){
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);
    }

    /**
     * Reacts only to the "scsvrStarted" action, compared case-insensitively, and does nothing but
     * refresh the status line.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
              if("scsvrStarted".equalsIgnoreCase(action)){
                  showSyncServerRunningStatus();
            }
        }
    };

    /**
     * POSSyncServer's running flag selects between green "running" and red "not running" text. On
     * the running path, the activation dialog appears on every call, whether from a resume or a
     * broadcast, for as long as LocalAppService still reports a first launch.
     */
    private void showSyncServerRunningStatus(){
        if(tvSyncServerStatus==null){
            tvSyncServerStatus = findViewById(R.id.tvSyncServerStatus);
        }

        if(POSSyncServer.isSyncServerRunning()){
            tvSyncServerStatus.setText(R.string.msgSyncServerRunning);
            tvSyncServerStatus.setTextColor(Color.GREEN);
            LocalAppService appService = new LocalAppService(this);
            if(appService.isAppFirstTimeLaunched()){
                POSAlertDialog posAlertDialog = new POSAlertDialog(this);
                posAlertDialog.showGoBackDialog(this, "Sync Server activated successfully.");
            }
        }else{
            tvSyncServerStatus.setText(R.string.msgSyncServerNotRunning);
            tvSyncServerStatus.setTextColor(Color.RED);
        }
    }

    private void setupDrawers() {
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setStatusBarBackgroundColor(Color.BLACK);
        drawerLayout.setFitsSystemWindows(true);

        // The two string resources from the Stripe terminal library serve as the toggle's open and
        // close descriptions. Both overrides invalidate the options menu, so onPrepareOptionsMenu
        // runs again after each open or close.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, com.stripe.stripeterminal.R.string.app_name, com.stripe.stripeterminal.R.string.app_name) {
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
            }
        };
        drawerLayout.setDrawerListener(actionBarDrawerToggle);

        // The drawer list comes from populateDrawerList and is bound through
        // DashboardDrawerBaseAdapter.
        ListView listView = findViewById(R.id.left_drawer);
        listView.setFitsSystemWindows(true);
        DashboardDrawerBaseAdapter adapter = new DashboardDrawerBaseAdapter(populateDrawerList(), this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closes the drawer before dispatching the action. The clicked row is read back
                // through the adapter's getItem, which returns the RestoDrawerItem at that
                // position.
                drawerLayout.closeDrawers();
                RestoDrawerItem item = (RestoDrawerItem)parent.getItemAtPosition(position);
                onDrawerItemSelected(item.getRestoFeature());
            }
        });
    }

    /**
     * The list order is the order shown in the drawer, and every entry uses the same icon. The
     * method is protected, so a subclass can return a different list.
     */
    protected ArrayList<RestoDrawerItem> populateDrawerList(){
        ArrayList<RestoDrawerItem> list = new ArrayList<RestoDrawerItem>();
        list.add(getDrawerItem(RestoFeature.RESTART_SYNC_SERVER, R.drawable.iv_feedback, getString(R.string.lblRestartServer)));
        list.add(getDrawerItem(RestoFeature.MESSAGE_LIST, R.drawable.iv_feedback, getString(R.string.lblMessages)));
        list.add(getDrawerItem(RestoFeature.AUDIT_LOGS, R.drawable.iv_feedback, getString(R.string.lblAppLogs)));
        list.add(getDrawerItem(RestoFeature.DEVICES, R.drawable.iv_feedback, getString(R.string.lblDevices)));
        list.add(getDrawerItem(RestoFeature.DEACTIVATE_SYNC_SERVER, R.drawable.iv_feedback, getString(R.string.lblDeactivate)));
        return list;
    }

    /**
     * DEACTIVATE_SYNC_SERVER only opens a confirmation dialog; the work happens in
     * onDialogPositiveButtonClicked. For RESTART_SYNC_SERVER, the toast appears as soon as the
     * restart call returns.
     */
    public void onDrawerItemSelected(RestoFeature feature){
        switch(feature){
            case MESSAGE_LIST:
                NavigationUtil.navigate2MessageListActivity(this);
                break;
            case RESTART_SYNC_SERVER:
                PosServiceManager posServiceManager = new PosServiceManager(getApplicationContext());
                posServiceManager.restartPosWebServerService();
                AndroidToastUtil.showToast(this, "Sync server restarted");
                break;
            case AUDIT_LOGS:
                NavigationUtil.navigate2AppLogsActivity(this);
                break;
            case DEACTIVATE_SYNC_SERVER:
                POSAlertDialog posAlertDialog = new POSAlertDialog(this);
                posAlertDialog.showDialog(this, getString(R.string.lblDeactivateAlert), getString(R.string.lblYesNo_Yes), getString(R.string.lblYesNo_NO), AppConstants.DIALOG_ACTION_Deactivate);
                break;
            case DEVICES:
                NavigationUtil.navigate2DevicesListActivity(this);
                break;
            default:
                break;
        }
    }

    /**
     * Returning true without inflating anything shows an empty menu; the toolbar still shows the
     * drawer toggle.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Only clicks the drawer toggle consumes return true; any other item returns false without
     * calling super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (actionBarDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * With the start drawer open, the first back press only closes it; the next one goes to the
     * default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Three independent checks, one per action code. Deactivate notifies all devices, then runs
     * the task with a loader. Force deactivate skips the device check and the uploads,
     * deactivates, stops all services and finishes this screen on the UI thread.
     */
    @Override
    public void onDialogPositiveButtonClicked(int dialogAction) {
        if(dialogAction == AppConstants.DIALOG_ACTION_Deactivate){
            UserMediator mediatorObj = new UserMediator(appContext);
            mediatorObj.sendDeactivationMsgToAllDevices();
            Timber.i("Deactivating SyncServer") ;
            DeactivateSyncServerTask deactivateTask = new DeactivateSyncServerTask(DashboardActivity.this, true,  "Deactivating Sync server...");
            deactivateTask.executeParallelly();
        }
        if(dialogAction == AppConstants.DIALOG_ACTION_ForceDeactivate){
            UserMediator mediatorObj = new UserMediator(appContext);
            mediatorObj.deactivateServer();
            PosServiceManager serviceManager = new PosServiceManager(appContext);
            serviceManager.stopAllService();
            AndroidToastUtil.showToast(this, "Sync server deactivated");
            finish();
        }
        // Switches to the POS app and stores false in the first-launch preference, but only when
        // LocalAppService no longer reports a first launch.
        if(dialogAction == AppConstants.DIALOG_ACTION_GoBackToOM){
            LocalAppService appService = new LocalAppService(appContext);
            if(!appService.isAppFirstTimeLaunched()) {
                POSAndroidAppUtil.gotoPosApp(appContext);
                new LocalAppService(appContext).changeAppFirstLaunchPref4Activation(false);
            }
        }
    }

    /**
     * Runs deactivation off the UI thread. allDevicesSynced is written in doInBackground and read
     * in onPostExecute to choose between finishing this screen and offering forced deactivation.
     */
    public class DeactivateSyncServerTask extends RestoCommonTask<Void, Void> {

        /**
         * Stays false unless the device check returns true, including when that check throws.
         */
        boolean allDevicesSynced;
        public DeactivateSyncServerTask(Activity activityRef, boolean showLoader, String msg) {
            super(activityRef, showLoader, msg);
        }

        @Override
        protected Void doInBackground(Void... params){
            // Throwable is caught so that no step can crash the task. If the device check throws,
            // allDevicesSynced stays false and the force dialog follows. If a later step throws,
            // the remaining uploads are skipped but a true result still deactivates.
            try {

                UserMediator mediatorObj = new UserMediator(appContext);
                // The device check runs before the uploads, so its result is already set if an
                // upload step throws.
                allDevicesSynced = mediatorObj.checkAllDevicesDataSyncedBeforeDeactivate();

                //Sync orders with cloud
                CloudOrderSyncService orderSyncService = new CloudOrderSyncService(actContext);
                orderSyncService.syncOrdersWithCloud(true);

                //Upload messages to cloud
                ServerQueueMessageMediator mediator = new ServerQueueMessageMediator(appContext);
                // Messages are uploaded with the current time formatted in the CSV-export date
                // format and the flag "N".
                mediator.uploadMessagesToCloud(DateUtil.getSimpleDateFormatForExportCSV(appContext).format(new Date()), "N");

            }catch (Throwable e){
                Timber.e(e);
            }

            // Runs after the try block, so a failure during the uploads does not stop deactivation
            // once all devices are confirmed synced.
            if(allDevicesSynced){
                UserMediator userMediator = new UserMediator(appContext);
                userMediator.deactivateServer();
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            // On success, services are stopped, a toast is shown and the activity finishes.
            // Otherwise a force-deactivate dialog appears, and its positive button returns as
            // DIALOG_ACTION_ForceDeactivate.
            super.onPostExecute(result);
            if(allDevicesSynced){
                PosServiceManager serviceManager = new PosServiceManager(appContext);
                serviceManager.stopAllService();
                AndroidToastUtil.showToast(actContext, "Sync server deactivated");
                actContext.finish();
            }
            else{
                POSAlertDialog posAlertDialog = new POSAlertDialog(DashboardActivity.this);
                posAlertDialog.showDialog(DashboardActivity.this, AndroidAppUtil.getString(getApplicationContext(), R.string.msgForceDeactivate), getResources().getString(R.string.lblForceDeactivate), getResources().getString(R.string.lblCancel), AppConstants.DIALOG_ACTION_ForceDeactivate);
            }
        }
    }

    /**
     * While the app is not exempt from battery optimization, the banner is visible, blinks with a
     * two-second animation and requests the exemption when tapped. Once exempt, it is hidden and
     * its animation and click listener are cleared. setAnimation(null) removes any animation left
     * from an earlier resume before a new one starts.
     */
    private void checkBatteryOptSetting(){
        if(tvBatteryOptDisable==null){
            tvBatteryOptDisable = findViewById(R.id.tvBatteryOptDisable);
        }

        if (!AndroidAppUtil.isIgnoringBatteryOptimizations(this)) {
            tvBatteryOptDisable.setVisibility(View.VISIBLE);
            tvBatteryOptDisable.setAnimation(null);
            tvBatteryOptDisable.startAnimation(AndroidAppUtil.getBlinkAnimation(DateUtils.SECOND_IN_MILLIS*2)); //2 SECONDS
            tvBatteryOptDisable.setOnClickListener((View v) -> {
                AndroidAppUtil.requestIgnoreBatteryOptimization(this);
            });
        }else{
            tvBatteryOptDisable.setAnimation(null);
            tvBatteryOptDisable.setVisibility(View.GONE);
            tvBatteryOptDisable.setOnClickListener(null);
        }
    }
}
