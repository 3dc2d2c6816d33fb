/*
 * On a long click, ends the main activity's active tuning session if a tuning controller exists,
 * and returns true so the click is consumed and not passed on.
 */
package com.brilara.sleeptuning;

import android.view.View;

/**
 * 长按时结束当前活动的处理器。
 */
public final class LongClickHandler implements View.OnLongClickListener {

    public LongClickHandler(ModalController modal, ProductItem p, int slot) { this.owner = modal; this.variant = slot; }
    public final int variant;
    public final ModalController owner;

    @Override public final boolean onLongClick(View v) {
        if (((MainActivity) owner.context).tuningController != null) ((MainActivity) owner.context).tuningController.endActive();
        return true;
    }
}
