/*
 * Asks the Play in-app update API whether a newer build exists and reacts in one of two ways. With
 * isPlayStoreApp true, PlayStoreAppUpdateOnSuccessListener only records the answer through
 * AppMediator. Otherwise AppUpdateOnSuccessListener starts Play's immediate update flow on the
 * remembered activity. The Activity constructor sets only the weak reference and the Context
 * constructor sets only context, so the true path relies on the Context constructor and the false
 * path on the Activity one.
 */
package com.elvania.syncserver.ui;

import android.app.Activity;
import android.content.Context;

import com.elvania.syncserver.localsync.mediators.AppMediator;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public class AppUpdateHelper {

    /**
     * A weak reference lets the activity be collected while the Play lookup is still pending.
     */
    WeakReference<Activity> activityWeakReference;
    AppUpdateManager appUpdateManager;
    Context context;

    public AppUpdateHelper(Activity act) {
        this.activityWeakReference = new WeakReference<>(act);
        // The manager is built from the application context so it does not hold on to the
        // activity.
        appUpdateManager = AppUpdateManagerFactory.create(act.getApplicationContext());
    }

    public AppUpdateHelper(Context context) {
        appUpdateManager = AppUpdateManagerFactory.create(context.getApplicationContext());
        this.context = context;
    }

    public void checkAppUpdateWithGooglePlay(boolean isPlayStoreApp) {
        // The lookup is asynchronous and only a success listener is attached, so a failed lookup
        // changes nothing.
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        if (isPlayStoreApp) { //for play store app
            appUpdateInfoTask.addOnSuccessListener(new PlayStoreAppUpdateOnSuccessListener(context, appUpdateManager));
        } else {
            appUpdateInfoTask.addOnSuccessListener(new AppUpdateOnSuccessListener(activityWeakReference, appUpdateManager));
        }
    }


    //This class is used when package is downloaded from google play store
    //This class does not show any popup and just stores whether an app update is available
    static class PlayStoreAppUpdateOnSuccessListener implements OnSuccessListener<AppUpdateInfo> {
        AppUpdateManager appUpdateManager;
        Context ctx;

        public PlayStoreAppUpdateOnSuccessListener(Context cxt, AppUpdateManager appUpdateManager) {
            this.appUpdateManager = appUpdateManager;
            this.ctx = cxt;
        }

        @Override
        public void onSuccess(AppUpdateInfo appUpdateInfo) {
            if (appUpdateManager == null) {
                return;
            }
            // There are three outcomes. An available update with immediate install allowed stores
            // true. No available update stores false. An available update without immediate
            // install stores nothing and keeps the earlier status.
            if ((appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE)
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                try {
                    AppMediator mediator = new AppMediator(this.ctx);
                    mediator.updateIsAppUpdateStatus(true);
                } catch (Throwable t) {
                    Timber.e(t);
                }
            } else if (appUpdateInfo.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) {
                //Installed version is already the latest on play store.
                AppMediator mediator = new AppMediator(this.ctx);
                mediator.updateIsAppUpdateStatus(false);
            }
        }
    }

    // This will show popup to upgrade and if user click on that then play store will download the latest
    // &install the app on the device.
    static class AppUpdateOnSuccessListener implements OnSuccessListener<AppUpdateInfo> {
        WeakReference<Activity> activityWeakReference;
        AppUpdateManager appUpdateManager;

        public AppUpdateOnSuccessListener(WeakReference<Activity> activityWeakReference,
                                          AppUpdateManager appUpdateManager) {
            this.activityWeakReference = activityWeakReference;
            this.appUpdateManager = appUpdateManager;
        }

        @Override
        public void onSuccess(AppUpdateInfo appUpdateInfo) {
            // By the time Play answers, the activity may be gone or closing. Starting the flow
            // needs a live activity, so the callback just returns.
            Activity act = activityWeakReference.get();
            if (act == null || act.isDestroyed() || act.isFinishing()) {
                return;
            }
            if (appUpdateManager == null) {
                return;
            }

            if ((appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE)
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                try {
                    // Play shows its full-screen update, and the outcome returns to the activity's
                    // onActivityResult under request code 1234.
                    appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            act,
                            AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(),
                            // Request code to later monitor this update request.
                            1234);
                } catch (Throwable t) {
                    // A failure to launch the flow is only logged, and the app keeps running on
                    // its current version.
                    Timber.e(t);
                }
            }
        }
    }
}
