package com.brilara.sleeptuning;

import android.view.View;

// Click listener that does nothing.
public final class NoOpClickListener implements View.OnClickListener {

    /**
     * Setting this listener makes a view clickable, so taps are consumed instead of reaching views
     * beneath it.
     */
    @Override
    public void onClick(View v) {
    }

}
