/*
 * Holds the four views of one record row. They are looked up once when the row is inflated, so
 * each bind reuses them without further findViewById calls.
 */
package com.brilara.sleeptuning;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

// View holder for a record row: title, subtitle, date and divider
public final class RecordViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView, subtitleView, dateView;
        public final View divider;

        public RecordViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.textTitle);
            subtitleView = v.findViewById(R.id.textSubtitle);
            dateView = v.findViewById(R.id.textDate);
            divider = v.findViewById(R.id.divider);
        }

    }
