/*
 * Binds the dashboard drawer's RestoDrawerItem list to rows, each showing the item's text and its
 * image as the background drawable. The row position doubles as the item id, and a null list
 * yields an empty drawer.
 */
package com.elvania.syncserver.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.imenu4u.iserve4u.R;
import com.elvania.syncserver.localsync.vo.RestoDrawerItem;

import java.util.ArrayList;

public class DashboardDrawerBaseAdapter extends BaseAdapter {

    Context context;
    private ArrayList<RestoDrawerItem> list;
    private LayoutInflater inflater;

    public DashboardDrawerBaseAdapter(ArrayList<RestoDrawerItem> list, Context context) {
        this.list = list;
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the list view never asks getView for a position.
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null when there is no list; the dashboard casts this result to RestoDrawerItem
        // on click.
        return list != null ? list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A new row is inflated, and its two views are cached in a ViewHolder tag, only when no
     * recycled row is passed in; recycled rows reuse the cached views.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_dashboard_item_layout, parent, false);
            holder = new ViewHolder();
            holder.txtViewText = convertView.findViewById(R.id.txtViewRestoOption);
            holder.imgViewDrawerItem = convertView.findViewById(R.id.imgViewDrawerItem);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        RestoDrawerItem item = list.get(position);
        holder.txtViewText.setText(item.getText());
        // The image is applied as the view's background, not as its image content.
        holder.imgViewDrawerItem.setBackgroundResource(item.getImgResourceId());
        return convertView;
    }

    static class ViewHolder {
        TextView txtViewText;
        ImageView imgViewDrawerItem;
    }
}
