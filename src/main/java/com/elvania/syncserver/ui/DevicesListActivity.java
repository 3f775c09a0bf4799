/*
 * Lists the devices in the sync server's connection map and lets the user deregister one. The list
 * is copied once in onCreate. A row's button stores its position in the adapter and opens a yes/no
 * dialog whose listener is this activity. A positive answer with the deregister action calls back
 * into the adapter, which unregisters that device id through UserMediator, removes the row and
 * shows a toast.
 */
package com.elvania.syncserver.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvania.imenu4u.iserve4u.R;
import com.elvania.imenu4u.pos.commonapp.common.util.AndroidToastUtil;
import com.elvania.syncserver.common.util.AppConstants;
import com.elvania.syncserver.localsync.and.SyncServerMessageProcessor;
import com.elvania.syncserver.localsync.mediators.UserMediator;
import com.elvania.syncserver.localsync.vo.ClientSocketDataExt;

import java.util.ArrayList;

public class DevicesListActivity extends CommonActionBarActivity implements DialogButtonClickListener {

    /**
     * Kept as a field so the dialog callback can reach the adapter that holds the chosen row.
     */
    DeviceListAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices_list);
        this.toolbar = findViewById(R.id.toolbar);
        this.setUpToolbar(getString(R.string.lblDevices));

        RecyclerView rv = findViewById(R.id.rvDevicesList);
        rv.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // The values are copied into a new ArrayList, so removing a row later changes only this
        // copy and not the map; row order follows the map's iteration order.
        adapter = new DeviceListAdapter(this, new ArrayList<>(SyncServerMessageProcessor.getInstance(appContext).getConnectionMap().values()));
        // RecyclerView allows this only while the adapter has no registered observers, so it must
        // come before setAdapter.
        adapter.setHasStableIds(true);
        rv.setAdapter(adapter);
    }

    @Override
    public void onDialogPositiveButtonClicked(int dialogAction) {
        // Only the deregister action code removes a row; any other code is ignored here.
        if (dialogAction == AppConstants.DIALOG_ACTION_Deregister) {
            adapter.removeDevice();
        }
    }

    public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.ViewHolder> {

        Activity context;
        ArrayList<ClientSocketDataExt> listDevices;
        /**
         * Written by a row's button click and read later by removeDevice, after the user confirms
         * in the dialog.
         */
        int selectedDevicePos;

        public DeviceListAdapter(Activity context, ArrayList<ClientSocketDataExt> listDevices) {
            this.context = context;
            this.listDevices = listDevices;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_device, null);
            return new DeviceListAdapter.ViewHolder(convertView);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Reads the holder's current adapter position, not the position argument.
            final ClientSocketDataExt cd = listDevices.get(holder.getAdapterPosition());
            holder.tvDevice.setText(cd.getUserName());

            // The listener is set on every bind, so a recycled holder never keeps the handler of
            // the row it showed before; the position is read again at click time.
            holder.btnDeregister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedDevicePos = holder.getAdapterPosition();
                    // A row that is being removed has no position any more.
                    if (selectedDevicePos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // This activity is passed as the listener, so the dialog's positive button
                    // ends in onDialogPositiveButtonClicked with the action code given below.
                    POSAlertDialog alertDialog = new POSAlertDialog(DevicesListActivity.this);
                    alertDialog.showDialog(context, getString(R.string.lblDeregisterAlert), getString(R.string.lblYesNo_Yes), getString(R.string.lblYesNo_NO), AppConstants.DIALOG_ACTION_Deregister);
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list gives zero rows.
            return listDevices !=null ? listDevices.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            // Stable ids are on, so each row needs its own: the device id is unique in the list.
            return listDevices.get(position).getDeviceId().hashCode();
        }

        /**
         * The device id is read before the row is removed, because removing it shifts later rows
         * down one index. For example, with three rows and selectedDevicePos 1, the second device
         * is unregistered, the list drops to two and row 1 is reported removed.
         */
        public void removeDevice() {
           String deviceId = listDevices.get(selectedDevicePos).getDeviceId();
            UserMediator userMediator = new UserMediator(context);
            userMediator.unRegisterDevice(deviceId, "Device unregistered from UI");
            listDevices.remove(selectedDevicePos);
            // Reports a single removal at that index, so RecyclerView updates only that row
            // instead of rebinding the whole list.
            notifyItemRemoved(selectedDevicePos);
            AndroidToastUtil.showToast(context, "Device unregistered successfully...");
        }

        /**
         * Looks up the name text and the deregister button once per inflated row, so binding does
         * not search the layout again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            View row;
            TextView tvDevice;
            Button btnDeregister;

            public ViewHolder(@NonNull View convertView) {
                super(convertView);
                this.row = convertView;
                tvDevice = row.findViewById(R.id.tvDevice);
                btnDeregister = row.findViewById(R.id.btnDeregister);
            }
        }
    }

}
