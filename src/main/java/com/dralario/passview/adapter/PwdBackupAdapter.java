/*
 * Lists saved password backups as item_pwdbackup rows showing the ssid, the password, the
 * encryption type and the saved date. Two optional listeners can be registered: the click listener
 * fires when the whole row is tapped and the delete listener when the row's QR image is tapped,
 * each receiving that row's PasswordBackup. Both handlers are attached during binding, after the
 * time text has been parsed and formatted.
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
import com.dralario.passview.entity.PasswordBackup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PwdBackupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    class PwdBackupViewHolder extends RecyclerView.ViewHolder {
        public TextView ssidView;
        public TextView pwdView;
        public TextView timeView;
        public TextView typeView;
        public ImageView qrView;

        public PwdBackupViewHolder(View view) {
            super(view);
            ssidView = (TextView) view.findViewById(R.id.tv_ssid);
            pwdView = (TextView) view.findViewById(R.id.tv_pwd);
            timeView = (TextView) view.findViewById(R.id.tv_time);
            typeView = (TextView) view.findViewById(R.id.tv_type);
            qrView = (ImageView) view.findViewById(R.id.img_qrcode);
        }
    }

    public interface PwdBackupClickListener {
        public void onItemClick(PasswordBackup item);
    }

    public interface PwdBackupDeleteListener {
        public void onDeleteClick(PasswordBackup item);
    }

    private Context context;
    private List<PasswordBackup> items;
    private PwdBackupClickListener clickListener;
    private PwdBackupDeleteListener deleteListener;
    /**
     * One formatter per adapter, reused for every row; its yyyy-MM-dd pattern keeps only the day.
     */
    private SimpleDateFormat dateFormat;

    public PwdBackupAdapter(Context context, List<PasswordBackup> items) {
        this.context = context;
        this.items = items;
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    }

    /**
     * Register before the list is first bound, since rows already on screen pick up the listener
     * only on their next bind.
     */
    public void setOnItemClickListener(PwdBackupClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * The delete callback fires when a row's QR image is tapped.
     */
    public void setOnDeleteClickListener(PwdBackupDeleteListener listener) {
        this.deleteListener = listener;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        if (holder instanceof PwdBackupViewHolder) {
            if (i >= this.items.size())
                return;
            final PasswordBackup item = items.get(i);
            PwdBackupViewHolder pwdBackupViewHolder = (PwdBackupViewHolder) holder;
            pwdBackupViewHolder.ssidView.setText(item.ssid);
            // The password is shown in plain text after a fixed label.
            pwdBackupViewHolder.pwdView.setText("密码：" + item.password);
            // typeView shows the encryptType field followed by a fixed suffix.
            pwdBackupViewHolder.typeView.setText(item.encryptType + "加密");

            // The stored time is a millisecond timestamp kept as text
            Long timeMillis = Long.parseLong(item.time);
            // The parse above requires time to be a decimal millisecond count; "86400000" is one
            // day past the epoch. Null, empty or non-numeric text throws NumberFormatException, so
            // the time and click handlers are never set for that row.
            Date date = new Date(timeMillis);
            // Formatting uses the default time zone, so the same timestamp can show a different
            // day on devices set to different zones.
            String dateString = dateFormat.format(date);
            pwdBackupViewHolder.timeView.setText(dateString);

            if (this.clickListener != null) {
                pwdBackupViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clickListener.onItemClick(item);
                    }
                });
            }

            // The delete handler sits on the QR image alone, so a tap there goes to it and does
            // not also trigger the row handler above.
            if (this.deleteListener != null) {
                pwdBackupViewHolder.qrView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteListener.onDeleteClick(item);
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_pwdbackup, viewGroup, false);
        return new PwdBackupViewHolder(view);
    }
}
