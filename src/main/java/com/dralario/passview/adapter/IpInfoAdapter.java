/*
 * Lists IPAddress records in item_ip_info rows, copying each record's ip, address and isp fields
 * into three text views. Rows carry no click handling, and the adapter reads the caller's list by
 * reference, so its current size sets the row count.
 */
package com.dralario.passview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralario.netscanner.R;
import com.dralario.passview.entity.IPAddress;

import java.util.List;

public class IpInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Finds the three text views once per created row so that each bind skips the layout search.
     */
    class IpInfoViewHolder extends RecyclerView.ViewHolder {
        public TextView ipView;
        public TextView addressView;
        public TextView ispView;

        public IpInfoViewHolder(View view) {
            super(view);
            ipView = (TextView) view.findViewById(R.id.tv_ip);
            addressView = (TextView) view.findViewById(R.id.tv_ipAddress);
            ispView = (TextView) view.findViewById(R.id.tv_isp);
        }
    }

    private Context context;
    private List<IPAddress> items;

    public IpInfoAdapter(Context context, List<IPAddress> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        if (holder instanceof IpInfoViewHolder) {
            // A position past the list end returns early, and the recycled row keeps its previous
            // text.
            if (i >= this.items.size())
                return;
            IPAddress item = items.get(i);
            IpInfoViewHolder ipInfoViewHolder = (IpInfoViewHolder) holder;
            // Values are read from the record's public fields directly rather than through
            // getters.
            ipInfoViewHolder.ipView.setText(item.ip);
            ipInfoViewHolder.addressView.setText(item.address);
            ipInfoViewHolder.ispView.setText(item.isp);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_ip_info, viewGroup, false);
        return new IpInfoViewHolder(view);
    }
}
