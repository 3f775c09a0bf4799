/*
 * Backs the sync messages list with one ArrayList, where a null entry is a loading row and any
 * other entry is a message row. Callers can insert a message at the top, replace one by queue id,
 * append a loading row, or swap that row for a page of messages. Each change sends the matching
 * notify call, so the RecyclerView updates only the affected rows. Binding writes the times and
 * derived durations into one text block per message.
 */
package com.elvania.syncserver.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elvania.imenu4u.iserve4u.R;
import com.elvania.imenu4u.pos.commonapp.common.util.DateUtil;
import com.elvania.imenu4u.pos.commonapp.vo.QueueMessageDeviceLinkData;
import com.elvania.imenu4u.pos.commonapp.vo.ServerQueueMessageData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PosSyncMsgListAdapter extends RecyclerView.Adapter<PosSyncMsgListAdapter.QueueMsgViewHolder> {

    Context context;
    ArrayList<ServerQueueMessageData> listMsg;
    /**
     * Date-time format with milliseconds from DateUtil, shared by every bind.
     */
    SimpleDateFormat dateFormat;

    public PosSyncMsgListAdapter(Context context, ArrayList<ServerQueueMessageData> listMsg) {
        this.context = context;
        this.listMsg = listMsg;
        dateFormat = DateUtil.getDateTimeFormatterWithMillisecond(context);
    }

    /**
     * New messages go in at position 0, above the rows loaded by paging.
     */
    public void addServerQueueMessageData(ServerQueueMessageData qMsg){
        listMsg.add(0, qMsg);
        notifyItemInserted(0);
    }

    /**
     * Replaces only the first row with the same queue id, then stops; if none matches, the list is
     * unchanged. Null loading rows are skipped.
     */
    public void updateServerQueueMessageData(ServerQueueMessageData qMsg){
        int len = listMsg.size();
        for(int i = 0; i < len; i++){
           ServerQueueMessageData data =  listMsg.get(i);
           if(data != null && data.getMessageQueueId() ==  qMsg.getMessageQueueId()){
               listMsg.set(i, qMsg);
               notifyItemChanged(i);
               break;
           }
        }
    }

    public void addProgressBar(){
        listMsg.add(null);
        notifyItemInserted(listMsg.size() - 1);
    }

    /**
     * Removes the last row before appending, expecting it to be the loading row added by
     * addProgressBar. With 10 messages plus a loading row, index 10 is removed and the page is
     * inserted from index 10. An empty list removes nothing, and a null argument leaves the list
     * untouched.
     */
    public void addMessages(ArrayList<ServerQueueMessageData> messages) {
        if(messages != null){
            if(listMsg.size()>0){
                int index = listMsg.size()-1;
                listMsg.remove(index);
                notifyItemRemoved(index);
            }
            int startIndex = listMsg.size();
            listMsg.addAll(messages);
            notifyItemRangeInserted(startIndex, messages.size());
        }
    }

    @Override
    public int getItemViewType(int position) {
        ServerQueueMessageData msgData = listMsg.get(position);
        int viewType = 1;
        if (msgData == null) {
            viewType = 3;
        }
        return viewType;
    }

    @NonNull
    @Override
    public QueueMsgViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //Return a new holder instance
        if(viewType == 3){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_progressbar, null);
            return new QueueMsgViewHolder(view);
        }
        // Inflate the custom layout
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_server_sync_msg, null);
        return new QueueMsgViewHolder(view);
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(QueueMsgViewHolder viewHolder, int position) {
        // Loading rows carry no data and stay as inflated.
        if(viewHolder.getItemViewType() == 1) {
            ServerQueueMessageData message = listMsg.get(viewHolder.getAdapterPosition());
            if ("Y".equalsIgnoreCase(message.getDeletedFlag())) {
                viewHolder.row.setBackgroundColor(viewHolder.row.getResources().getColor(R.color.cartBgColor));
            } else {
                viewHolder.row.setBackgroundColor(Color.WHITE);
            }
            viewHolder.tvMsgInfo.setText("GM ID: "+message.getGmid());
            // Example: a message time of 1000 and a created time of 1250 show "Arrived time(ms):
            // 250".
            viewHolder.tvMsgInfo.append("\nActual Msg Time: " + dateFormat.format(new Date(message.getMessageTime())));
            viewHolder.tvMsgInfo.append("\nArrived at: " + dateFormat.format(new Date(message.getCreatedTime())));
            long arrivedTime = message.getCreatedTime() - message.getMessageTime();
            viewHolder.tvMsgInfo.append("\nArrived time(ms): " + arrivedTime);
            if ("Y".equalsIgnoreCase(message.getDeletedFlag())) {
                // Shown only for rows flagged deleted: the deletion time minus the arrival time.
                long deleteTime = message.getDeletedTime() - message.getCreatedTime();
                viewHolder.tvMsgInfo.append("\nDeleted time (ms): " + deleteTime);
            }
            if ("N".equalsIgnoreCase(message.getPublisherACK())) {
                viewHolder.tvMsgInfo.append("\nPublisher ACK: No");
            }

            if (message.getListQMsgLinkData() != null) {
                viewHolder.tvMsgInfo.append("\nTo Devices(DeviceId/Delete Time(ms)): ");
                String delim = "";
                for (QueueMessageDeviceLinkData linkData : message.getListQMsgLinkData()) {
                    viewHolder.tvMsgInfo.append(delim);
                    viewHolder.tvMsgInfo.append("{" + linkData.getDeviceId());
                    // A device with a deletion time above 0 shows "{id/ms}", so created 100 and
                    // deleted 140 give "{D1/40}"; any other device shows only "{id}".
                    if (linkData.getDeletedTime() > 0) {
                        long devDelTime = linkData.getDeletedTime() - linkData.getCreatedTime();
                        viewHolder.tvMsgInfo.append("/" + devDelTime);
                    }
                    viewHolder.tvMsgInfo.append("}");
                    delim = ", ";
                }
            }
            viewHolder.tvMsg.setText("Message:" + message.getMessage());
        }
    }

    @Override
    public long getItemId(int position) {
        // A message row returns its queue id as its stable id; a loading row returns 0.
        if(listMsg != null && listMsg.get(position) != null){
            return listMsg.get(position).getMessageQueueId();
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        return (listMsg != null) ? listMsg.size() : 0;
    }

    public class QueueMsgViewHolder extends RecyclerView.ViewHolder {
        TextView tvMsg;
        TextView tvMsgInfo;
        View row;

        public QueueMsgViewHolder(View itemView) {
            super(itemView);
            row = itemView;
            tvMsg = itemView.findViewById(R.id.tvMsg);
            tvMsgInfo = itemView.findViewById(R.id.tvMsgInfo);
        }
    }
}
