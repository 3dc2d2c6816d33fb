/*
 * Marks the chip at a fixed index as selected in a RecordActivity, restyles every chip, and then
 * refreshes the save button.
 */
package com.brilara.sleeptuning;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

/** 选中点击的选项并刷新其余选项的样式 */
public final class TabClickListener implements View.OnClickListener {
    public final RecordActivity activity;
    public final int index;

    public TabClickListener(RecordActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(View v) {
        RecordActivity act = activity;
        act.selectedIndex = index;
        // Every chip is restyled. With index 2 of four chips, chip 2 gets the selected background
        // and opaque text, and the others get text at alpha 180.
        for (int i = 0; i < act.chipViews.length; i++) {
            boolean selected = (i == act.selectedIndex);
            act.chipViews[i].setBackground(act.chipBackground(selected));
            act.chipViews[i].setTextColor(selected
                    ? Color.argb(255, 240, 250, 255)
                    : Color.argb(180, 180, 200, 215));
        }
        // Called after selectedIndex changes, so the button state reflects the new choice.
        act.updateSaveButton();
    }
}
