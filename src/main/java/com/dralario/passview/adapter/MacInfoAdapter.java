/*
 * Lists MacInfo records in item_mac_info rows, showing each record's mac and com fields in two
 * text views, with no click handling. The list is kept by reference, so its size at each call sets
 * the row count.
 */
package com.dralario.passview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralario.netscanner.R;
import com.dralario.passview.entity.MacInfo;

import java.util.List;

public class MacInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Finds both text views once per created row for reuse on every later bind.
     */
    class MacInfoViewHolder extends RecyclerView.ViewHolder {
        public TextView macView;
        public TextView comView;

        public MacInfoViewHolder(View view) {
            super(view);
            macView = (TextView) view.findViewById(R.id.tv_mac);
            comView = (TextView) view.findViewById(R.id.tv_com);
        }
    }

    private Context context;
    private List<MacInfo> items;

    public MacInfoAdapter(Context context, List<MacInfo> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        if (holder instanceof MacInfoViewHolder) {
            // An out-of-range position returns early and leaves the recycled row unchanged.
            if (i >= this.items.size())
                return;
            MacInfo item = items.get(i);
            MacInfoViewHolder macInfoViewHolder = (MacInfoViewHolder) holder;
            // Both values come from the record's public fields directly.
            macInfoViewHolder.macView.setText(item.mac);
            macInfoViewHolder.comView.setText(item.com);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_mac_info, viewGroup, false);
        return new MacInfoViewHolder(view);
    }
}
