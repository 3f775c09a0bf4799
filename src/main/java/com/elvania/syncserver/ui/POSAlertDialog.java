/*
 * Builds and shows a custom alert dialog from one layout and chooses its buttons from the labels
 * given. A non-blank second positive label gives three buttons, and a non-blank negative label
 * gives two. Otherwise a single positive button is shown in the second button row. Each button
 * passes the stored action code to the optional listener, stops observing the optional lifecycle
 * and dismisses the dialog. When a lifecycle is given, the dialog is also dismissed on ON_DESTROY.
 * Every showDialog call also sets the first-launch activation preference to false.
 */
package com.elvania.syncserver.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.elvania.common.util.AppUtil;
import com.elvania.imenu4u.iserve4u.R;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalAppService;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.syncserver.common.util.AppConstants;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class POSAlertDialog implements LifecycleObserver {

    /**
     * Assigned in showDialog before the dialog is shown, so the click handlers that dismiss it can
     * only run once it is set.
     */
    AlertDialog alertDialog;
    private DialogButtonClickListener listener;
    Lifecycle lifecycle;
    /**
     * Stores the last action code shown; the click handlers pass the showDialog parameter of the
     * same value.
     */
    int dialogAction;

    public POSAlertDialog() {
    }

    public POSAlertDialog(DialogButtonClickListener listener, Lifecycle lifecycle) {
        this.listener = listener;
        this.lifecycle = lifecycle;
    }

    public POSAlertDialog(DialogButtonClickListener listener) {
        this.listener = listener;
    }

    public POSAlertDialog(Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }

    public void showOkDialog(Activity activity, String dialogContent) {
        // Action code 0 and no negative label give the single-button layout.
        this.showDialog(activity, dialogContent, activity.getResources().getString(R.string.lblOk), null, 0);
    }

    public void showGoBackDialog(Activity activity, String dialogContent) {
        // Same single-button layout as showOkDialog, but the positive callback receives the
        // go-back action code.
        this.showDialog(activity, dialogContent, activity.getResources().getString(R.string.lblOk), null, AppConstants.DIALOG_ACTION_GoBackToOM);
    }

    public void showDialog(Activity context, String dialogContent, String positive, String negative, int dialogAction) {
        this.showDialog(context, dialogContent, positive, negative, null, dialogAction);
    }

    public void showDialog(Activity context, String dialogContent, String positive, String negative, String secondPositive, int dialogAction) {
        LayoutInflater layoutInflaterAndroid = context.getLayoutInflater();
        View view = layoutInflaterAndroid.inflate(R.layout.new_common_alert_dialog, null);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);

        builder.setCancelable(true);
        this.dialogAction = dialogAction;
        TextView textViewHeader = view.findViewById(R.id.txtViewHeaderTitle);
        // The header always shows the app_name string, read through the R class of the
        // com.stripe.stripeterminal package, whatever the dialog content is.
        String appName = context.getString(com.stripe.stripeterminal.R.string.app_name);
        textViewHeader.setText(appName);
        // Blank content hides the message view, leaving only the header and the buttons.
        if (!AndroidAppUtil.isBlank(dialogContent)) {
            TextView textViewDialogContent = view.findViewById(R.id.txtViewDialogContent);
            textViewDialogContent.setText(dialogContent);
        } else {
            view.findViewById(R.id.txtViewDialogContent).setVisibility(View.GONE);
        }

        // The checks run in order, so a second positive label wins even when a negative label is
        // also given.
        if (AppUtil.isNotBlank(secondPositive)) {
            Button btnPositive = view.findViewById(R.id.btnPositive);
            btnPositive.setText(positive);
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onDialogPositiveButtonClicked(dialogAction);

                    if (lifecycle != null)
                        lifecycle.removeObserver(POSAlertDialog.this);

                    alertDialog.dismiss();
                }
            });

            Button btnSecondPositive = view.findViewById(R.id.btnSecondPositive);
            btnSecondPositive.setVisibility(View.VISIBLE);
            btnSecondPositive.setText(secondPositive);
            btnSecondPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onDialogSecondPositiveButtonClicked(dialogAction);

                    if (lifecycle != null)
                        lifecycle.removeObserver(POSAlertDialog.this);

                    alertDialog.dismiss();
                }
            });

            Button btnNegative = view.findViewById(R.id.btnNegative);
            btnNegative.setText(negative);
            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onDialogNegativeButtonClicked(dialogAction);

                    if (lifecycle != null)
                        lifecycle.removeObserver(POSAlertDialog.this);

                    alertDialog.dismiss();
                }
            });

        } else if (!AndroidAppUtil.isBlank(negative)) {
            Button btnPositive = view.findViewById(R.id.btnPositive);
            btnPositive.setText(positive);
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onDialogPositiveButtonClicked(dialogAction);

                    if (lifecycle != null)
                        lifecycle.removeObserver(POSAlertDialog.this);

                    alertDialog.dismiss();
                }
            });

            Button btnNegative = view.findViewById(R.id.btnNegative);
            btnNegative.setText(negative);
            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onDialogNegativeButtonClicked(dialogAction);

                    if (lifecycle != null)
                        lifecycle.removeObserver(POSAlertDialog.this);

                    // Only this negative button also sets the first-launch activation preference
                    // before dismissing. The general call at the end of showDialog has already
                    // done so when the dialog was shown.
                    new LocalAppService(context).changeAppFirstLaunchPref4Activation(false);
                    alertDialog.dismiss();
                }
            });

        } else {
            // Single-button case: the first button row is hidden and the second row, with its own
            // positive button, is shown.
            view.findViewById(R.id.layoutBtn1).setVisibility(View.GONE);
            view.findViewById(R.id.layoutBtn2).setVisibility(View.VISIBLE);
            Button btnPositive2 = view.findViewById(R.id.btnPositive2);
            btnPositive2.setText(positive);
            btnPositive2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onDialogPositiveButtonClicked(dialogAction);

                    if (lifecycle != null)
                        lifecycle.removeObserver(POSAlertDialog.this);

                    alertDialog.dismiss();
                }
            });
        }

        // The dialog is registered before it is shown, and each button unregisters it. Cancelling
        // with back or an outside touch calls no listener method and leaves it registered until
        // ON_DESTROY.
        if (lifecycle != null)
            lifecycle.addObserver(POSAlertDialog.this);

        alertDialog = builder.create();

        // The dialog is not shown for an activity that is already finishing, which avoids
        // attaching a window to a screen that is going away. The lines below still run in that
        // case.
        if (!context.isFinishing()) {
            alertDialog.show();
        }
        //SETTING THE APP FIRST LAUNCHED PREFERENCES TO FALSE ONCE A DIALOG IS DISPLAYED
        LocalAppService localAppService = new LocalAppService(context);
        localAppService.changeAppFirstLaunchPref4Activation(false);
    }

    /**
     * Runs only when a lifecycle was passed and no button has unregistered this observer. It
     * dismisses any dialog still open so it does not outlive its activity.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onActivityDestroy() {
        if (alertDialog != null) {
            // Any throwable from dismiss is caught and recorded with Crashlytics, so closing the
            // activity goes on even if the dismiss fails.
            try {
                alertDialog.dismiss();
            } catch (Throwable th) {
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.recordException(th);
            }
        }
    }

}
