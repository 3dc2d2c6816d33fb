/*
 * Holds one RecyclerView row view; label stays null until someone assigns it.
 */
package com.brilara.sleeptuning;

import androidx.recyclerview.widget.RecyclerView;

import android.view.View;
import android.widget.TextView;

public final class LabelViewHolder extends RecyclerView.ViewHolder {
        public TextView label;

        public LabelViewHolder(View view) {
            super(view);
        }
    }
