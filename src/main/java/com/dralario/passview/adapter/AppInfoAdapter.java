/*
 * Binds a list of AppInfo records to item_app_info rows in a RecyclerView, showing an icon, a
 * name, three labelled text lines and a formatted install date for each app. A caller may register
 * an AppInfoClickListener through setOnItemClickListener, and each later bind then attaches a
 * handler that passes the row's AppInfo back. The list is held by reference, and the date
 * formatter is created once and reused for every row.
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AppInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    class AppInfoViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView nameView;
        public TextView versionView;
        public TextView packageNameView;
        public TextView installDateView;
        public TextView signatureView;

        public AppInfoViewHolder(View view) {
            super(view);
            iconView = (ImageView) view.findViewById(R.id.img_icon);
            nameView = (TextView) view.findViewById(R.id.tv_appName);
            versionView = (TextView) view.findViewById(R.id.tv_version);
            packageNameView = (TextView) view.findViewById(R.id.tv_packageName);
            installDateView = (TextView) view.findViewById(R.id.tv_installDate);
            signatureView = (TextView) view.findViewById(R.id.tv_signature);
        }
    }

    public interface AppInfoClickListener {
        public void onItemClick(AppInfo item);
    }

    private Context context;
    private List<AppInfo> items;
    private AppInfoClickListener listener;
    /**
     * Built once in the constructor with the pattern yyyy-MM-dd and the default locale and time
     * zone, and shared by every bind.
     */
    private SimpleDateFormat dateFormat;

    public AppInfoAdapter(Context context, List<AppInfo> items) {
        this.context = context;
        this.items = items;
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    }

    /**
     * Rows already bound keep their old click state until they are bound again, so register the
     * listener before the list is shown or refresh the list afterwards.
     */
    public void setOnItemClickListener(AppInfoClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        if (holder instanceof AppInfoViewHolder) {
            if (i >= this.items.size())
                return;
            final AppInfo item = items.get(i);
            AppInfoViewHolder appInfoViewHolder = (AppInfoViewHolder) holder;
            appInfoViewHolder.iconView.setImageDrawable(item.getIcon());
            appInfoViewHolder.nameView.setText(item.getName());
            // Each of these text lines gets a fixed Chinese label in front of its value.
            appInfoViewHolder.versionView.setText("版本：" + item.getSignature());
            appInfoViewHolder.packageNameView.setText("包名：" + item.getPath());
            appInfoViewHolder.signatureView.setText("包签名：" + item.getHash());

            Long installTime = item.getInstallTime();
            // The install time is read as milliseconds since the epoch, and the pattern keeps only
            // the day, so a value of 0 shows as 1970-01-01 when the default time zone is UTC.
            Date date = new Date(installTime);
            String dateString = dateFormat.format(date);
            appInfoViewHolder.installDateView.setText("安装日期：" + dateString);

            // With no listener registered, no handler is attached, and a recycled row keeps any
            // handler it was given on an earlier bind.
            if (this.listener != null) {
                appInfoViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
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
        View view = LayoutInflater.from(context).inflate(R.layout.item_app_info, viewGroup, false);
        return new AppInfoViewHolder(view);
    }
}
