/*
 * Lists stored device audit records and lets the user start an upload of them. Once the host
 * activity exists, onActivityCreated binds the upload button to
 * PosServiceManager.startAuditDataSyncService and starts LoadDataTask. That task shows pbLogs,
 * fetches entries through LocalDeviceAuditService in doInBackground, then hides pbLogs, attaches a
 * LogAdapter and shows any error in a dialog. The task reaches back into rootView and pbLogs, so
 * both must be set before it runs.
 */
package com.elvania.syncserver.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.elvania.imenu4u.iserve4u.R;
import com.elvania.imenu4u.pos.commonapp.common.task.RestoCommonTask;
import com.elvania.imenu4u.pos.commonapp.common.util.AndroidToastUtil;
import com.elvania.imenu4u.pos.commonapp.common.util.DateUtil;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalDeviceAuditService;
import com.elvania.imenu4u.pos.commonapp.ui.CommonFragment;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.imenu4u.pos.commonapp.util.AppLoggingUtility;
import com.elvania.imenu4u.pos.commonapp.vo.DeviceAuditData;
import com.elvania.syncserver.common.and.service.PosServiceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class AppLogsFragment extends CommonFragment {


    ProgressBar pbLogs;

    public static AppLogsFragment getInstance() {
        return new AppLogsFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_log_layout, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // pbLogs is looked up before the task starts because LoadDataTask shows and hides it.
        pbLogs = this.rootView.findViewById(R.id.pbLogs);

        rootView.findViewById(R.id.btnPostAppLogs2Cloud).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toast only announces the upload. The work happens in the service started
                // next, which is built from the host activity on each click.
                AndroidToastUtil.showToast(getActivity(), "Data will be push to cloud running in background..");
                PosServiceManager manager = new PosServiceManager(AppLogsFragment.this.getActivity());
                manager.startAuditDataSyncService();
            }
        });

        LoadDataTask loadDataTask = new LoadDataTask(AppLogsFragment.this.getActivity());
        loadDataTask.executeParallelly();
    }

    /**
     * On every resume the title view is rebuilt on the host, which must be a
     * CommonActionBarActivity or the cast throws.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((CommonActionBarActivity) getActivity()).setToolbarTitleWithLogo(getString(R.string.lblAppLogs));
    }


    /**
     * Results pass from doInBackground to onPostExecute through the list and errorMsg fields
     * rather than through the return value.
     */
    public class LoadDataTask extends RestoCommonTask {
        ArrayList<DeviceAuditData> list;
        String errorMsg;

        public LoadDataTask(Activity act) {
            super(act, false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbLogs.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Any Throwable is caught and turned into a message. list then stays null, so no
                // adapter is attached.
                list = new LocalDeviceAuditService(AppLogsFragment.this.getActivity()).getAuditList();
            } catch (Throwable e) {
                errorMsg = e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // The whole post step is guarded, so an exception while touching views is logged
                // under the LoadDataTask tag instead of propagating.
                super.onPostExecute(aVoid);
                pbLogs.setVisibility(View.GONE);
                // A null or empty result leaves the list view without an adapter, so nothing is
                // listed.
                if (list != null && list.size() > 0) {
                    LogAdapter listAdapter = new LogAdapter(list, AppLogsFragment.this.getActivity());
                    ListView listView = AppLogsFragment.this.rootView.findViewById(R.id.listViewAppLogs);
                    listView.setAdapter(listAdapter);
                }
                // An error dialog appears only when a non-blank message was captured.
                if (!AndroidAppUtil.isBlank(errorMsg)) {
                    new POSAlertDialog().showOkDialog(actContext, errorMsg);
                }
            } catch (Throwable e) {
                AppLoggingUtility.logError(appContext, e, "LoadDataTask");
            }
        }
    }

    class LogAdapter extends BaseAdapter {
        ArrayList<DeviceAuditData> list;
        Context context;
        SimpleDateFormat dateFormat;
        HashMap<String, String> mapAuditType;
        int color;
        Typeface typeface;

        public LogAdapter(ArrayList<DeviceAuditData> list, Context cxt) {
            this.list = list;
            this.context = cxt;
            // Under SimpleDateFormat rules the four S letters pad milliseconds to four digits, so
            // 45 ms prints as 0045.
            dateFormat = DateUtil.getSimpleDateFormat(this.context, "dd/MM/yyyy HH:mm:ss:SSSS");

            // Audit type codes map to readable labels. An unmapped code gets null from the map,
            // which StringBuilder.append writes as the text null.
            mapAuditType = new HashMap<String, String>();
            mapAuditType.put("E", "Error");
            mapAuditType.put("D", "Debug");
            mapAuditType.put("B", "Battery");
            mapAuditType.put("H", "Health");
            mapAuditType.put("I", "Internet");
            mapAuditType.put("M", "Misc");
            mapAuditType.put("Z", "Order Log");
            mapAuditType.put("O", "Order Status");
            mapAuditType.put("S", "Service");
            mapAuditType.put("U", "App Upgrade");
            mapAuditType.put("L", "LifeCycle");
            mapAuditType.put("R", "Restart");
            mapAuditType.put("P", "Provider");
            mapAuditType.put("PT", "Payment");

            // Color and typeface are resolved once per adapter, so getView only applies them to
            // newly created rows.
            color = getResources().getColor(R.color.darkGray);
            typeface = ResourcesCompat.getFont(AppLogsFragment.this.getActivity(), R.font.poppins_regular);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        class ViewHolder {
            TextView textView;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Rows are plain TextViews. A new one is created and styled only when no recycled view
            // is offered. A recycled view gets its holder back from the tag, so only the text is
            // reset.
            if (view == null) {
                holder = new ViewHolder();
                holder.textView = new TextView(context);
                holder.textView.setTextSize(AndroidAppUtil.getFontSize4SearchView(this.context));
                holder.textView.setPadding(10, 10, 10, 10);

                holder.textView.setTextColor(color);
                holder.textView.setTypeface(typeface, Typeface.NORMAL);

                view = holder.textView;
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            DeviceAuditData auditData = list.get(i);

            StringBuilder builder = new StringBuilder();
            // Builds two lines per record. For example, type code E gives the formatted time
            // followed by ": TYPE: Error", with the audit info on the next line.
            builder.append(dateFormat.format(auditData.getCreatedTime()))
                    .append(": TYPE: ")
                    .append(mapAuditType.get(auditData.getAuditType()))
                    .append("\n")
                    .append(auditData.getAuditInfo());

            holder.textView.setText(builder.toString());

            return view;
        }
    }
}
