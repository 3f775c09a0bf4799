/*
 * Runs the sync-server activation screen: it asks Firebase Messaging for a device token, then
 * decides from whether the POS app is installed and whether a stored sync-server key exists. If
 * both are in place, it starts an ActivationTask in the background to authenticate. Status text
 * from any thread is routed through a main-looper Handler to showActivationStatusMessage, so views
 * are only touched on the UI thread. On a "Y" status the task starts services if the device is
 * activated, records activation, opens the dashboard and finishes the activity. Any other result
 * shows an error and a retry button that reruns the task.
 */
package com.elvania.syncserver.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvania.common.util.AppUtil;
import com.elvania.imenu4u.iserve4u.R;
import com.elvania.imenu4u.pos.commonapp.common.task.CommonAsynkTask;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalAppService;
import com.elvania.imenu4u.pos.commonapp.ui.CommonFragment;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.imenu4u.pos.commonapp.util.AppLoggingUtility;
import com.elvania.imenu4u.pos.commonapp.util.ConnectionEventLogger;
import com.elvania.imenu4u.pos.commonapp.util.URLUtil;
import com.elvania.syncserver.common.and.service.PosServiceManager;
import com.elvania.syncserver.common.util.POSAndroidAppUtil;
import com.elvania.syncserver.localsync.mediators.UserMediator;
import com.elvania.syncserver.ui.util.NavigationUtil;
import com.google.firebase.messaging.FirebaseMessaging;

public class SyncServerActivationFragment extends CommonFragment {

    private static final String CLASS_ID = SyncServerActivationFragment.class.getSimpleName() + ": ";
    ProgressBar pbActivation;
    TextView tvSyncServerStatus;
    Handler mThreadHandler;
    Button btnRetry;
    String appRegKey;
    /**
     * Set true only inside the token callback, so a later onViewCreated on the same fragment
     * instance skips requesting a new token.
     */
    boolean isActivationInProgress = false;



    public static SyncServerActivationFragment getInstance() {

        return new SyncServerActivationFragment();

    }

    public SyncServerActivationFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bound to the main looper so messages sent from doInBackground update views on the UI
        // thread; it is created in onCreate so it exists before onViewCreated or any
        // ActivationTask sends to it.
        mThreadHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msgObj) {
                super.handleMessage(msgObj);

                Bundle dataBundle = msgObj.getData();
                // Reads the "msg" and "isError" keys written by sendMessageToUIThread; the
                // message's what value is not used.
                showActivationStatusMessage(dataBundle.getString("msg"), dataBundle.getBoolean("isError"));

            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView is the inherited CommonFragment field; onViewCreated looks up views on it
        // rather than on the view argument.
        rootView =  inflater.inflate(R.layout.fragment_server_activation, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pbActivation = rootView.findViewById(R.id.pbActivation);
        tvSyncServerStatus = rootView.findViewById(R.id.tvSyncServerStatus);
        Button btnInstall = rootView.findViewById(R.id.btnInstall);
        btnRetry = rootView.findViewById(R.id.btnRetry);

        try {


            // Read once here and captured by the token callback and the retry listener, so a retry
            // reuses the key read when the view was created.
            final String ssActivationKey = new UserMediator(appContext).getSyncServerLoginDetails();
            if(!isActivationInProgress) {
                // The token arrives asynchronously, so all branching below happens in the
                // callback, after onViewCreated has returned.
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(task -> {

                            // The callback can fire after the user has left; touching a destroyed
                            // activity's views or context is skipped.
                            if(AndroidAppUtil.isActivityDestroyed(getActivity()))
                                return;

                            isActivationInProgress = true;
                            if (task.isSuccessful()) {
                                // On failure appRegKey keeps its previous value (null on first
                                // use) and activation still proceeds with it.
                                appRegKey = task.getResult();
                            }
                            // Three outcomes: POS missing shows an error with an install label; a
                            // non-blank key starts activation; otherwise a login error is shown
                            // with an open-POS label.
                            if (!POSAndroidAppUtil.isPosAppInstalled(getActivity())) {
                                showActivationStatusMessage(POSAndroidAppUtil.getString(getActivity(), R.string.lblSyncServerActivationErrorMsg), true);
                                btnInstall.setText(R.string.lblInstallPOS);
                            } else if (AppUtil.isNotBlank(ssActivationKey)) {
                                new ActivationTask(appContext, "", "", mThreadHandler, ssActivationKey).executeParallelly();
                            } else {
                                showActivationStatusMessage(POSAndroidAppUtil.getString(getActivity(), R.string.lblSyncServerLoginErrorMsg), true);
                                btnInstall.setText(R.string.lblOpenPOS);
                            }

                            // App folders are created whichever branch was taken.
                            new LocalAppService(appContext).createAppFolders();

                        });
            }

            // The install button is shown only when no key is stored; its label is set later in
            // the token callback.
            if (AppUtil.isBlankCheckNullStr(ssActivationKey)) {
                btnInstall.setVisibility(View.VISIBLE);
            }

            btnInstall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Installed state is checked at click time, so installing the POS app
                    // meanwhile switches the button to opening it.
                    if (POSAndroidAppUtil.isPosAppInstalled(getActivity())) {
                        POSAndroidAppUtil.gotoPosApp(getContext());
                    } else {
                        //if POS is not installed and trying to activate from this app, then install link of POS app is shown.
                        AndroidAppUtil.gotoAppPlaystore(getActivity(), "com.elvania.imenu4u.iserve4upos");
                    }
                }
            });

            btnRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An error message hides the progress bar, so a retry shows it again before
                    // rerunning the task.
                    pbActivation.setVisibility(View.VISIBLE);
                    new ActivationTask(appContext, "", "", mThreadHandler, ssActivationKey).executeParallelly();
                }
            });


        } catch (SecurityException sex) {
            // These catches cover only synchronous failures in this block; exceptions thrown later
            // inside the lambda or click listeners are not caught here.
            showActivationStatusMessage(POSAndroidAppUtil.getString(getActivity(), R.string.lblSyncServerActivationErrorMsg), true);
        }catch (Throwable e){
            AppLoggingUtility.logError(appContext, e.getMessage());
            showActivationStatusMessage(POSAndroidAppUtil.getString(getActivity(), R.string.lblSyncServerActivationErrorMsg), true);
        }

    }

    /**
     * An error hides the progress bar and turns the text red; a non-error hides retry and uses
     * black. Each branch leaves the other widget's visibility unchanged. Must run on the main
     * thread because it touches views.
     */
    private void  showActivationStatusMessage(String msg, boolean setErrorColor){
        if(setErrorColor){
            pbActivation.setVisibility(View.GONE);
            tvSyncServerStatus.setTextColor(Color.RED);
        }else {
            btnRetry.setVisibility(View.GONE);
            tvSyncServerStatus.setTextColor(Color.BLACK);
        }

        tvSyncServerStatus.setText(msg);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    //************************************************************************************************************
    //                                             Inner Class for tasks
    //************************************************************************************************************

    class ActivationTask extends CommonAsynkTask {
        /**
         * Both call sites in this fragment pass empty strings for loginId and password; the
         * activation key carries the credential.
         */
        String loginId;
        String password;
        String activationCode;
        String status;
        /**
         * Shadows the fragment's field; sendMessageToUIThread uses the fragment's handler, which
         * is the same object in both shown call sites.
         */
        Handler mThreadHandler;

        public ActivationTask(Context context, String loginId, String password, Handler threadHandler, String activationCode) {
            super(context);
            this.loginId = loginId;
            this.password = password;
            this.mThreadHandler = threadHandler;
            this.activationCode = activationCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Posted through the handler instead of setting the view directly, matching how
            // doInBackground reports.
            sendMessageToUIThread(POSAndroidAppUtil.getString(getActivity(), R.string.lblSyncServerActivationInProgress), false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A non-blank server URL from the POS app is stored before authenticateUser is
                // called; a blank one leaves the saved URL as is.
                String serverURLFromPOSApp = new UserMediator(appContext).getServerURLFromPOSApp();
                if(AndroidAppUtil.isNotBlank(serverURLFromPOSApp)){
                    URLUtil.setServerURL(appContext, serverURLFromPOSApp);
                }
                // status holds authenticateUser's result; the handler is passed along with the
                // key.
                status = new UserMediator(appContext).authenticateUser(loginId, password, appRegKey, mThreadHandler, activationCode);
            } catch (Throwable ex) {
                ConnectionEventLogger.logEvent(appContext, "err", "ServerActivation doInBackground: ", ex.getMessage());
                // After an exception status stays null, so onPostExecute also takes its error
                // branch and shows its generic message.
                sendMessageToUIThread(ex.getMessage(), true);
            }

            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if(AndroidAppUtil.isActivityDestroyed(getActivity()))
                return;

            // Only "Y", case-insensitive, counts as success; null or any other value goes to the
            // error branch.
            if("Y".equalsIgnoreCase(status)){
                ConnectionEventLogger.logEvent(appContext, "misc", "", "Sync Server Activated");

                // Services start only when the device is activated; activation is recorded and
                // navigation happens either way.
                if(AndroidAppUtil.isDeviceActivated(appContext)){
                    new PosServiceManager(appContext).startAllService();
                }

                new LocalAppService(getActivity()).changeAppFirstLaunchPref4Activation(true);
                NavigationUtil.navigate2DashboardActivity(getActivity(), false);
                // Closes the hosting activity after launching the dashboard.
                getActivity().finish();
            }else{
                sendMessageToUIThread("Error occurred while activating POS Sync Server. Please try again", true);
                btnRetry.setVisibility(View.VISIBLE);
            }
        }

    }

    private void sendMessageToUIThread(String msg, boolean isError){
        // Created with no target and what=1; Handler.sendMessage sets this handler as the target.
        Message msgObj = Message.obtain(null, 1, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString("msg", msg);
        bundle.putBoolean("isError", isError);
        msgObj.setData(bundle);
        mThreadHandler.sendMessage(msgObj);
    }

}
