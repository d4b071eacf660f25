/*
 * Shows ping replies, held as PermissionInfo2 entries, in item_ping_result rows with a sequence
 * number, the replying address, the delay and a success or failure icon. Binding turns each value
 * into text and picks the icon from isSuccess, and when a listener is present a tap reports the
 * entry together with its position.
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
import com.dralario.passview.entity.PermissionInfo2;

import java.util.List;

public class PingResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    class PingResultViewHolder extends RecyclerView.ViewHolder {
        public TextView countView;
        public TextView ipView;
        public TextView delayView;
        public ImageView stateView;

        public PingResultViewHolder(View view) {
            super(view);
            countView = (TextView) view.findViewById(R.id.tv_count);
            ipView = (TextView) view.findViewById(R.id.tv_replay_ip);
            delayView = (TextView) view.findViewById(R.id.tv_delay);
            stateView = (ImageView) view.findViewById(R.id.img_state);
        }
    }

    public interface PingResultClickListener {
        /**
         * pos is the adapter position the row had when it was bound.
         */
        public void onItemClick(PermissionInfo2 item, int pos);
    }

    private Context context;
    private List<PermissionInfo2> items;
    private PingResultClickListener listener;

    public PingResultAdapter(Context context, List<PermissionInfo2> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {
        if (holder instanceof PingResultViewHolder) {
            if (pos >= this.items.size())
                return;
            final PermissionInfo2 item = items.get(pos);
            PingResultViewHolder pingResultViewHolder = (PingResultViewHolder) holder;
            // Appending "" turns each value into a String, so a numeric value is shown as text
            // instead of going to the setText overload that reads an int as a string resource id;
            // a null value shows as null.
            pingResultViewHolder.countView.setText(item.getSequence() + "");
            pingResultViewHolder.ipView.setText(item.getAddress() + "");
            pingResultViewHolder.delayView.setText(item.getDelay() + "");
            // The icon is set as the background, not the image, and both outcomes set it, so a
            // recycled row never keeps the other state.
            if (item.isSuccess()) {
                pingResultViewHolder.stateView.setBackgroundResource(R.drawable.icon_success);
            } else {
                pingResultViewHolder.stateView.setBackgroundResource(R.drawable.icon_false);
            }

            if (this.listener != null) {
                pingResultViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is captured at bind time; if entries are inserted or
                        // removed without rebinding this row, the reported pos still names the old
                        // slot.
                        listener.onItemClick(item, pos);
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_ping_result, viewGroup, false);
        return new PingResultViewHolder(view);
    }
}
