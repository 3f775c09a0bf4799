/*
 * Shows the sync server's queued messages in a paged list, shows which socket clients are
 * connected, and offers three actions: send a test message, push one day's data to the cloud, and
 * export the message tables to CSV for sharing. GetServerQueueMsgListTask reads active and deleted
 * messages at currentOffset and hands them to PosSyncMsgListAdapter. The scroll listener adds a
 * loading row and starts the next page, with isLoading stopping overlapping loads. Client status
 * arrives as a local broadcast and is drawn by showSocketClientStatus. CSV export runs
 * ExportToCsvTask on a single-thread executor and reports back through a main-looper Handler,
 * which shows either an error or a share chooser; page loading and export both use errorMsg.
 */
package com.elvania.syncserver.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvania.common.util.AppUtil;
import com.elvania.imenu4u.iserve4u.R;
import com.elvania.imenu4u.pos.commonapp.common.task.RestoCommonTask;
import com.elvania.imenu4u.pos.commonapp.common.util.AndroidToastUtil;
import com.elvania.imenu4u.pos.commonapp.common.util.DateUtil;
import com.elvania.imenu4u.pos.commonapp.common.util.RestoProgressBar;
import com.elvania.imenu4u.pos.commonapp.ui.CommonFragment;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.imenu4u.pos.commonapp.util.AppLoggingUtility;
import com.elvania.imenu4u.pos.commonapp.util.CustomExecutorService;
import com.elvania.imenu4u.pos.commonapp.vo.ServerQueueMessageData;
import com.elvania.syncserver.common.and.service.PosServiceManager;
import com.elvania.syncserver.localsync.and.RemoteClientMessageListener;
import com.elvania.syncserver.localsync.and.SyncServerMessageProcessor;
import com.elvania.syncserver.localsync.mediators.ServerQueueMessageMediator;
import com.elvania.syncserver.localsync.service.ServerQueueDeletedMessageDBService;
import com.elvania.syncserver.localsync.service.ServerQueueMessageDBService;
import com.elvania.syncserver.localsync.vo.ClientSocketDataExt;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class POSSyncMessagesFragment extends CommonFragment implements DateTimePickerDialog.OnDateTimeSelectedListener{

    private final static String CLASS_ID = "POSSyncMessagesFragment" + ": ";

    /**
     * ExportToCsvTask sends this code for both success and failure; the handler tells them apart
     * by reading errorMsg.
     */
    private final static int SHARE_INTENT = 100;
    RecyclerView rvClientMsgs;
    PosSyncMsgListAdapter adapter;
    /**
     * Both database queries use this offset; it is reset to 0 before the first load and raised by
     * 10 after each page that loads without error.
     */
    int currentOffset = 0;
    /**
     * Set when a page task starts and cleared in its onPostExecute, so scrolling while a page is
     * in flight does not start a second task.
     */
    boolean isLoading = false;
    /**
     * Background work writes it and the main thread reads and then clears it; blank means the last
     * operation succeeded.
     */
    String errorMsg;
    TextView tvSocClientStatus;
    RestoProgressBar progressDialog;
    CustomExecutorService executorService4ExportToCsv;
    /**
     * Holds the result of the latest export; the handler reads it to build the share intent.
     */
    List<File> csvFiles;

    public static POSSyncMessagesFragment getInstance(){
        return new POSSyncMessagesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_pos_sync_msg, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EditText etClientMsg = view.findViewById(R.id.etClientMsg);
        tvSocClientStatus =  rootView.findViewById(R.id.tvSocClientStatus);
        View btnSend = view.findViewById(R.id.btnSendMessage);
        // Passes the typed text to any receiver listening for the "sendSockMsg" local broadcast;
        // blank text sends nothing.
        btnSend.setOnClickListener(v -> {
            String msgStr = etClientMsg.getText().toString();
            if(AppUtil.isNotBlank(msgStr)){
               Intent intent = new Intent("sendSockMsg");
               intent.putExtra("msg", msgStr);
               LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        });

        View btnPushData = view.findViewById(R.id.btnPushDataToCloud);
        btnPushData.setOnClickListener(v -> {
            // The chosen date reaches onDateTimeSelected, because this fragment is passed as the
            // listener.
            DateTimePickerDialog dialog = new DateTimePickerDialog(getActivity(), POSSyncMessagesFragment.this, DateUtil.getCurrentTime(v.getContext()), false);
            dialog.showDialog();
        });

        rvClientMsgs = rootView.findViewById(R.id.rvClientMsgs);
        rvClientMsgs.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        rvClientMsgs.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        adapter = new PosSyncMsgListAdapter(getActivity(), new ArrayList<>());
        // Stable ids come from getItemId in the adapter, which returns the message queue id, or 0
        // for the loading row.
        adapter.setHasStableIds(true);
        rvClientMsgs.setAdapter(adapter);
        rvClientMsgs.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();
                if (!isLoading) {
                    // Fires once the last item is on screen: with 10 rows, the first visible at
                    // position 3 and 7 rows visible, 3 + 7 >= 10 starts a page load.
                    if (linearLayoutManager != null && (visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        // An empty list reports first visible position -1, so no page load starts
                        // before anything is shown.
                        if (pastVisiblesItems >= 0) {
                            // addMessages removes this loading row when the page arrives.
                            adapter.addProgressBar();
                            GetServerQueueMsgListTask pageTask = new GetServerQueueMsgListTask(getActivity(), false);
                            pageTask.executeParallelly();
                            isLoading = true;
                        }
                    }
                }
            }
        });

        currentOffset = 0;
        // Loads the first page with a progress bar; later pages pass false and show the loading
        // row instead.
        GetServerQueueMsgListTask task = new GetServerQueueMsgListTask(getActivity(), true);
        task.executeParallelly();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("wbsktstchng");
        // Registered here and unregistered in onDestroyView, so the status text updates only while
        // the view exists.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);
        // Draws the current connections right away instead of waiting for the next broadcast.
        showSocketClientStatus(new ArrayList<ClientSocketDataExt>(SyncServerMessageProcessor.getInstance(appContext).getConnectionMap().values()));

        View btnExport = view.findViewById(R.id.btnExport);
        btnExport.setOnClickListener(v -> {
            if(adapter.getItemCount()<=0) {
                AndroidToastUtil.showErrorToast(getActivity(), "No data to export");
                return;
            }
            try {
                progressDialog  = new RestoProgressBar(getActivity());
                progressDialog.start("Requesting");
                // Created on the first export and reused until onDestroyView shuts it down; it has
                // one thread and at most two waiting tasks in its queue.
                if(executorService4ExportToCsv == null){
                    executorService4ExportToCsv = new CustomExecutorService(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(2), (runnable, threadPoolExecutor) -> { });
                }
                Future exportFuture = executorService4ExportToCsv.submit(new ExportToCsvTask());
                // Cancelling the progress dialog cancels the export, and the true argument lets
                // Future.cancel interrupt the running thread.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        exportFuture.cancel(true);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context intentContext, Intent intent) {
            if("wbsktstchng".equalsIgnoreCase(intent.getAction())) {
                // A missing extra gives null, which showSocketClientStatus renders as "No device
                // connected".
                ArrayList<ClientSocketDataExt>arrayClientSokData = intent.getParcelableArrayListExtra("srsclist");
                showSocketClientStatus(arrayClientSokData);
            }
        }
    };

    /**
     * Builds one line of "user(device)" entries, green when connected and red otherwise, joined by
     * ", ", then appends the Socket IO state from RemoteClientMessageListener. Two clients with
     * only the first connected show "A(d1)" in green and "B(d2)" in red, then "\nSocket IO-
     * Connected" or "Not Connected". A null list shows "No device connected"; an empty list leaves
     * the first line empty.
     */
    public void showSocketClientStatus(ArrayList<ClientSocketDataExt> arrayClientSokData){
        if(arrayClientSokData != null){
            SpannableStringBuilder builder = new SpannableStringBuilder();
            String separator = "";
            for (ClientSocketDataExt clientSocketData : arrayClientSokData) {
                builder.append(separator);
                SpannableString clientSpannable= new SpannableString(clientSocketData.getUserName()+"(" +clientSocketData.getDeviceId()+")");
                if(clientSocketData.isConnected()){
                    clientSpannable.setSpan(new ForegroundColorSpan(Color.GREEN), 0, clientSpannable.length(), 0);
                }else{
                    clientSpannable.setSpan(new ForegroundColorSpan(Color.RED), 0, clientSpannable.length(), 0);
                }
                builder.append(clientSpannable);
                // The separator starts empty so the first entry has no leading comma.
                separator = ", ";
            }

            tvSocClientStatus.setText(builder);
            String synServerStatus = RemoteClientMessageListener.isConnected() ? "Connected" : "Not Connected";
            tvSocClientStatus.append("\nSocket IO- " + synServerStatus);
        }else{
            tvSocClientStatus.setText("No device connected");
            String synServerStatus = RemoteClientMessageListener.isConnected() ? "Connected" : "Not Connected";
            tvSocClientStatus.append("\nSocket IO- " + synServerStatus);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host activity must be a CommonActionBarActivity; any other host makes this cast
        // throw.
        CommonActionBarActivity actBarAct = (CommonActionBarActivity)getActivity();
        actBarAct.setToolbarTitleWithLogo(getString(R.string.lblMessages));
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        if(executorService4ExportToCsv != null){
            // shutdownNow interrupts a running export, and ExportToCsvTask checks isShutdown
            // before posting. Setting the field to null makes the next export build a new
            // executor.
            executorService4ExportToCsv.shutdownNow();
            executorService4ExportToCsv = null;
        }
        super.onDestroyView();
    }

    public class GetServerQueueMsgListTask extends RestoCommonTask {
        ArrayList<ServerQueueMessageData> listServerQMsg;
        public GetServerQueueMsgListTask(Activity activityObj, boolean showProgressBar) {
            super(activityObj, showProgressBar);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try{
                // Active and deleted messages are read at the same offset, and the deleted ones
                // are appended after the active ones in the page.
                listServerQMsg =  new ServerQueueMessageDBService(getActivity()).getServerQueueMessages(currentOffset);
                ArrayList<ServerQueueMessageData> listDeletedServerQMsg =  new ServerQueueDeletedMessageDBService(getActivity()).getServerQueueDeletedMessages(currentOffset);
                listServerQMsg.addAll(listDeletedServerQMsg);
            }catch(Throwable e){
                // Only the message text is kept; onPostExecute shows it instead of adding the
                // page.
                errorMsg = e.getMessage();
                AppLoggingUtility.logError(appContext, e, CLASS_ID+" : GetServerQueueMsgListTask: ");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Cleared before the activity check, so a finished page never leaves the flag set.
            isLoading = false;
            if(getActivity()== null || getActivity().isFinishing()){
                return;
            }

            if(AppUtil.isNotBlank(errorMsg)){
                POSAlertDialog alert = new POSAlertDialog();
                alert.showOkDialog(actContext, errorMsg);
                // Shown once; an empty page drops the loading row so the next scroll can load again.
                errorMsg = null;
                adapter.addMessages(new ArrayList<>());
            }else{
                adapter.addMessages(listServerQMsg);
                // The offset moves by 10 for each page, so the second page reads from 10 and the
                // third from 20.
                currentOffset = currentOffset + 10;
            }
        }
    }

    @Override
    public void onDateTimeSelected(Date date, int dialogAction) {
        Map<String,String> reqMap = new HashMap<String,String>();
        // Request for the cloud sync service: sub-action "s1304", the date as MM/dd/yyyy,
        // deleteFlag "N". dialogAction is not used.
        reqMap.put("_subAction", "s1304");
        String dateStr = DateUtil.getSimpleDateFormat((getActivity()), "MM/dd/yyyy").format(date);
        reqMap.put("date", dateStr);
        reqMap.put("deleteFlag", "N");
        PosServiceManager serviceManager = new PosServiceManager(getActivity());
        serviceManager.startMessageDataCloudSyncService(reqMap);
        AndroidToastUtil.showToast(getActivity(), "Data will be push to cloud running in background..");
    }

    /**
     * Runs on the export executor. It writes the message tables to CSV files tagged with the
     * current date and stores them in csvFiles. It sets errorMsg when there is no result or the
     * export fails, then posts SHARE_INTENT to the main thread.
     */
    public class ExportToCsvTask implements Runnable {
        @Override
        public void run() {
            try {
                ServerQueueMessageMediator mediator = new ServerQueueMessageMediator(appContext);
                SimpleDateFormat dateFormat = DateUtil.getSimpleDateFormatForExportCSV(appContext);
                // The date is formatted with DateUtil's export format and passed to the mediator
                // for the file output.
                String currentDate = dateFormat.format(new Date ());
                csvFiles = mediator.exportTableDataToCSVFiles(currentDate);

                // Posts nothing when the executor has been shut down by onDestroyView. An export
                // that returned no files is reported as an error.
                if(csvFiles == null || csvFiles.isEmpty()) {
                    errorMsg = "No file exported";
                }
                if(!executorService4ExportToCsv.isShutdown()) {
                    Message msg = new Message();
                    msg.what = SHARE_INTENT;
                    uiThreadHandler4ExportToCsv.sendMessage(msg);
                }
            } catch (Throwable throwable) {
                AppLoggingUtility.logError(appContext,throwable.getMessage());
                throwable.printStackTrace();
                Log.e(" EXP_THREAD", "errOR: "+throwable.getMessage());
                // The prefix lets the alert tell a failed export apart from one that produced no
                // files.
                errorMsg = "Export failed: " + throwable.getMessage();
                if(executorService4ExportToCsv != null && !executorService4ExportToCsv.isShutdown()) {
                    uiThreadHandler4ExportToCsv.sendEmptyMessage(SHARE_INTENT);
                }
            }
        }
    }

    /**
     * Bound to the main looper so dialog and startActivity calls run on the UI thread; it first
     * stops the progress dialog that the export button started.
     */
    Handler uiThreadHandler4ExportToCsv = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            progressDialog.stop();
            if (msg.what == SHARE_INTENT) {
                // errorMsg is the same field the page-loading task writes; each error is shown once.
                if (!AndroidAppUtil.isBlank(errorMsg)) {
                    POSAlertDialog alert = new POSAlertDialog();
                    alert.showOkDialog(getActivity(), errorMsg);
                    errorMsg = null;
                } else {
                    Intent intentShareFile = new Intent();
                    intentShareFile.setAction(Intent.ACTION_SEND_MULTIPLE);
                    intentShareFile.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    // Starts an empty stream list; the loop below adds each file's URI to the list
                    // stored under EXTRA_STREAM.
                    intentShareFile.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>());

                    for(int i=0; i < csvFiles.size(); i++) {
                        File file = csvFiles.get(i);
                        // Null entries in the export result are skipped, not shared.
                        if(file!=null) {
                            intentShareFile.getParcelableArrayListExtra(Intent.EXTRA_STREAM).add(AndroidAppUtil.getUriForFile(appContext, file));
                        }
                    }
                    // Every file URI comes from AndroidAppUtil.getUriForFile, and text/csv is set
                    // for all of them before the chooser opens.
                    intentShareFile.setType("text/csv");
                    startActivity(Intent.createChooser(intentShareFile, "Share Exported CSV"));
                }
            }
        }
    };
}
