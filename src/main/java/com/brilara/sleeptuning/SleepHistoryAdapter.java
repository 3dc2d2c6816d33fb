/*
 * RecyclerView adapter that shows PushMessage items in item_record_row rows through
 * RecordViewHolder. It holds the caller's list itself, not a copy, so changes to that list appear
 * only after the caller notifies the adapter.
 */
package com.brilara.sleeptuning;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import androidx.recyclerview.widget.RecyclerView;

import com.brilara.sleeptuning.MessagesActivity.PushMessage;

// ── Sleep History Adapter ──
public final class SleepHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final ArrayList<PushMessage> items;

    public SleepHistoryAdapter(ArrayList<PushMessage> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_record_row, parent, false);
        return new RecordViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        // The cast holds because onCreateViewHolder only ever returns RecordViewHolder.
        RecordViewHolder hh = (RecordViewHolder) holder;
        PushMessage item = items.get(pos);
        hh.titleView.setText(item.title);
        hh.subtitleView.setText(item.subtitle);
        hh.divider.setVisibility(item.hideDivider ? View.GONE : View.VISIBLE);
        if (item.date != null) {
            // The pattern comes from the common_date_format string resource and the device locale,
            // so the shown date follows the app's language. A new formatter is built on every
            // bind.
            SimpleDateFormat fmt = new SimpleDateFormat(
                    hh.itemView.getContext().getString(R.string.common_date_format), Locale.getDefault());
            hh.dateView.setText(fmt.format(item.date));
        } else {
            hh.dateView.setText("");
        }
    }

}
