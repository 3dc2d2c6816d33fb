package com.brilara.sleeptuning;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

/**
 * Kind 0 is the "undo" action of a swiped-away report: it puts the report back at its old
 * position. Kind 1 selects one morning-mood button of the result sheet and restyles all of them.
 */
public final class SelectableClickListener implements View.OnClickListener {
    public final Object owner;
    public final int index;
    public final int kind;
    public final Object extra;

    public SelectableClickListener(SwipeDeleteCallback owner, int position, int kind, DatedFile removedItem) {
        this.owner = owner;
        this.index = position;
        this.kind = kind;
        this.extra = removedItem;
    }

    public SelectableClickListener(SleepResultFragment owner, int index, int kind, TextView[] buttons) {
        this.owner = owner;
        this.index = index;
        this.kind = kind;
        this.extra = buttons;
    }

    @Override
    public void onClick(View v) {
        if (kind == 0) {
            ReportCenterActivity activity = ((SwipeDeleteCallback) owner).activity;
            ReportAdapter adapter = activity.adapter;
            // The position is clamped in case the list shrank while the snackbar was shown.
            int position = Math.min(index, adapter.entries.size());
            adapter.entries.add(position, extra);
            adapter.notifyItemInserted(position);
            activity.updateEmptyState();
            return;
        }
        SleepResultFragment fragment = (SleepResultFragment) owner;
        fragment.selectedMood = SleepResultFragment.moodKeys[index];
        TextView[] buttons = (TextView[]) extra;
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] == null) {
                continue;
            }
            boolean selected = i == index;
            float density = buttons[i].getResources().getDisplayMetrics().density;
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.RECTANGLE);
            background.setCornerRadius(density * 20);
            background.setColor(selected ? Color.argb(70, 3, 218, 197) : Color.argb(25, 255, 255, 255));
            background.setStroke(Math.round(density), selected ? Color.argb(200, 3, 218, 197) : Color.argb(50, 200, 220, 240));
            buttons[i].setBackground(background);
            buttons[i].setTextColor(selected ? Color.argb(255, 240, 250, 255) : Color.argb(200, 200, 220, 240));
        }
    }
}
