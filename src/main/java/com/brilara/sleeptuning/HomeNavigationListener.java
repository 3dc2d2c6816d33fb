/*
 * Routes a click in HomeActivity to another screen by mode: mode 0 starts MainActivity, while mode
 * 1 and every other value start ReportCenterActivity, each through an explicit intent.
 */
package com.brilara.sleeptuning;

import android.content.Intent;
import android.view.View;

public final class HomeNavigationListener implements View.OnClickListener {
  public final int mode;
  public final HomeActivity activity;

  public HomeNavigationListener(HomeActivity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }

  @Override // android.view.View.OnClickListener
  public final void onClick(View view) {
    HomeActivity activity = this.activity;
    switch (mode) {
      case 0:
        int i = HomeActivity.ZERO;
        // Starting from the activity's own context keeps the new screen in the current task
        // without extra intent flags.
        activity.startActivity(new Intent(activity, MainActivity.class));
        return;
      case 1:
        int i2 = HomeActivity.ZERO;
        activity.startActivity(new Intent(activity, ReportCenterActivity.class));
        return;
      default:
        int i3 = HomeActivity.ZERO;
        activity.startActivity(new Intent(activity, ReportCenterActivity.class));
        return;
    }
  }
}
