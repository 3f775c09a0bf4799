/*
 * Shows message strings in a RecyclerView with the newest on top. addMessage puts each new string
 * at index 0 of the shared list and tells the view, and each row binds one string to its tvMsg
 * text view.
 */
package com.elvania.syncserver.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvania.imenu4u.iserve4u.R;
import com.elvania.imenu4u.pos.commonapp.common.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ActivationProcessListAdapter extends RecyclerView.Adapter<ActivationProcessListAdapter.ActStateViewHolder> {

    Context context;
    ArrayList<String> listMsg;
    SimpleDateFormat dateFormat;

    public ActivationProcessListAdapter(Context context, ArrayList<String> listMsg) {
        this.context = context;
        // The caller's list is kept by reference, so changes made outside addMessage need their
        // own notify call before they appear.
        this.listMsg = listMsg;
        this.dateFormat = DateUtil.getDateTimeFormatterWithMillisecond(context);
    }

    public void addMessage(String msg) {
        // Example: with [b, a] shown, addMessage("c") gives [c, b, a], and notifyItemInserted(0)
        // animates only the new row.
        listMsg.add(0, msg);
        notifyItemInserted(0);
    }

    @Override
    public ActStateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_state_msg, null);
        return new ActStateViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ActStateViewHolder holder, int position) {
        int index = holder.getAdapterPosition();
        String msg = listMsg.get(index);
        holder.tvMsg.setText(msg);
    }


    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of a NullPointerException.
        return this.listMsg != null ? this.listMsg.size() : 0;
    }

    public class ActStateViewHolder extends RecyclerView.ViewHolder {
        View row;
        TextView tvMsg;

        public ActStateViewHolder(View itemView) {
            super(itemView);
            row = itemView;
            tvMsg = itemView.findViewById(R.id.tvMsg);
        }
    }
}
