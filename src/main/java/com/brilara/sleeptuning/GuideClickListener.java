/*
 * Handles clicks for GuideFlowActivity, with the mode fixed at construction choosing the action:
 * modes 0 and 1 only set the activity's userInteracted flag, and any other mode shows an alert
 * dialog.
 */
package com.brilara.sleeptuning;

import android.app.AlertDialog;
import android.view.View;

public final class GuideClickListener implements View.OnClickListener {
  public final int mode;
  public final GuideFlowActivity activity;

  public GuideClickListener(GuideFlowActivity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }

  @Override // android.view.View.OnClickListener
  public final void onClick(View view) {
    GuideFlowActivity activity = this.activity;
    switch (mode) {
      case 0:
        activity.userInteracted = true;
        return;
      case 1:
        activity.userInteracted = true;
        return;
      default:
        int i = GuideFlowActivity.INIT_MARKER;
        // A null positive listener means tapping OK just dismisses the dialog, with no further
        // action.
        new AlertDialog.Builder(activity)
            .setTitle(R.string.gfx_bass_sound_setting_explain)
            .setMessage(activity.getString(R.string.confirmToLeaveBody))
            .setPositiveButton(R.string.ok, null)
            .show();
        return;
    }
  }
}
