/*
 * Shows a list of AppInfo records in a RecyclerView, one item_app_data row per entry.
 * onCreateViewHolder inflates a row and caches its five views in a holder, and onBindViewHolder
 * copies one entry's icon and four text values into those views. The adapter keeps the caller's
 * list by reference, so both the row count and the bound data follow that list as it stands at
 * each call.
 */
package com.dralario.passview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralario.netscanner.R;
import com.dralario.passview.entity.AppInfo;

import java.util.List;

public class AppDataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    /**
     * Looks up the row's views once, when the row is created, so each later bind only sets content
     * and does not search the layout again.
     */
    class AppDataViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView nameView;
        public TextView uploadView;
        public TextView downloadView;
        public TextView totalView;

        public AppDataViewHolder(View view) {
            super(view);
            iconView = (ImageView) view.findViewById(R.id.img_icon);
            nameView = (TextView) view.findViewById(R.id.tv_appName);
            uploadView = (TextView) view.findViewById(R.id.tv_upLoadData);
            downloadView = (TextView) view.findViewById(R.id.tv_downLoadData);
            totalView = (TextView) view.findViewById(R.id.tv_totalData);
        }
    }

    public interface AppDataClickListener {
        public void onItemClick(AppInfo item);
    }

    private Context context;
    private List<AppInfo> items;
    private AppDataClickListener listener;

    public AppDataAdapter(Context context, List<AppInfo> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the held list, so a null list passed to the constructor
        // throws here on the first call.
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        if (holder instanceof AppDataViewHolder) {
            // A position past the list end returns early and leaves the recycled row showing
            // whatever it held before.
            if (i >= this.items.size())
                return;
            final AppInfo item = items.get(i);
            AppDataViewHolder appDataViewHolder = (AppDataViewHolder) holder;
            appDataViewHolder.iconView.setImageDrawable(item.getIcon());
            appDataViewHolder.nameView.setText(item.getName());
            appDataViewHolder.uploadView.setText(item.getVersion());
            appDataViewHolder.downloadView.setText(item.getPackageName());
            appDataViewHolder.totalView.setText(item.getLabel());
            if (this.listener != null) {
                // A new handler is made on each bind so that a recycled row reports the entry now
                // bound to it, not the entry it first showed.
                appDataViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onItemClick(item);
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Passing the parent with attachToRoot false applies the row layout's own parameters
        // against the RecyclerView while leaving the RecyclerView to add the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_app_data, viewGroup, false);
        return new AppDataViewHolder(view);
    }
}
