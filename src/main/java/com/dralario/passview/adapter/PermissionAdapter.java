/*
 * Feeds PermissionInfo entries to a list widget through BaseAdapter, each row showing an icon
 * resource, a permission name and its description. getView inflates item_permission_describe only
 * when no view is offered for reuse, and keeps the found child views in a holder stored as the
 * row's tag, so recycled rows skip the lookups.
 */
package com.dralario.passview.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralario.netscanner.R;
import com.dralario.passview.entity.PermissionInfo;

import java.util.ArrayList;
import java.util.List;

public class PermissionAdapter extends BaseAdapter {
    private class PermissionViewHolder {
        private ImageView iconView;
        private TextView permissionView;
        private TextView describeView;

        public PermissionViewHolder() {
            super();
        }
    }

    private List<PermissionInfo> items;

    /**
     * A null list is replaced by an empty one, so getCount returns 0 instead of throwing.
     */
    public PermissionAdapter(List<PermissionInfo> permissions) {
        super();
        this.items = permissions;
        if (this.items == null) this.items = new ArrayList<>();
    }
    
    @Override
    public PermissionInfo getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int pos) {
        // Positions double as ids, so an id follows the slot, not the entry, when the list
        // changes.
        return pos;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        PermissionViewHolder holder = null;
        PermissionInfo info = getItem(pos);
        if (view == null) {
            // Inflating with a null parent leaves the layout's root layout parameters unapplied.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_permission_describe, null);
            holder = new PermissionViewHolder();
            holder.iconView = (ImageView) view.findViewById(R.id.img_icon);
            holder.permissionView = (TextView) view.findViewById(R.id.tv_permission);
            holder.describeView = (TextView) view.findViewById(R.id.tv_permissionDescribe);
        } else {
            holder = (PermissionViewHolder) view.getTag();
        }
        holder.iconView.setImageResource(info.getIcon());
        holder.permissionView.setText(info.getPermission());
        holder.describeView.setText(info.getDescribe());
        // Stores the holder on both new and reused views, so the next reuse of this view finds it
        // through getTag.
        view.setTag(holder);
        return view;
    }
}
