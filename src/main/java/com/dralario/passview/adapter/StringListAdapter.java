/*
 * Binds a list of strings to RecyclerView rows inflated from item_string and reports row taps to
 * an optional listener with the string and its position. The list is read at bind time, so
 * getItemCount and onBindViewHolder see the caller's current contents, and the listener may be set
 * or replaced at any moment because it is read on each click.
 */
package com.dralario.passview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralario.netscanner.R;

import java.util.List;

/**
 * Chips of plain strings in item_string. The list is kept by reference, so callers add to it
 * and notify.
 */
public class StringListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    class StringViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;

        public StringViewHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.tv_string);
        }
    }

    public interface OnStringClickListener {
        public void onItemClick(String data, int position);
    }

    private Context context;
    private List<String> items;
    private OnStringClickListener listener;

    public StringListAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    public void setListener(OnStringClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {
        // Only StringViewHolder is ever created by onCreateViewHolder, so this check always passes
        // here.
        if (holder instanceof StringViewHolder) {
            // The string and position are fixed when the row is bound and reported as they were
            // then.
            final String item = items.get(pos);
            StringViewHolder stringViewHolder = (StringViewHolder) holder;
            stringViewHolder.textView.setText(item);
            stringViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With no listener set, taps are ignored.
                    if (listener != null) listener.onItemClick(item, pos);
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the row itself; the view type i is
        // ignored since there is one layout.
        View view = LayoutInflater.from(context).inflate(R.layout.item_string, viewGroup, false);
        return new StringViewHolder(view);
    }
}
