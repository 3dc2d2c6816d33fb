/*
 * Handles failed Google Play services tasks for ProfileActivity by mode: mode 0 falls back to the
 * default avatar, and any other mode logs a failed account deletion and shows it in a dialog.
 */
package com.brilara.sleeptuning;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

public final class ProfileFailureListener implements OnFailureListener {
  public final int mode;
  public final ProfileActivity activity;

  public ProfileFailureListener(ProfileActivity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }

  @Override // com.google.android.gms.tasks.OnFailureListener
  public final void onFailure(Exception e) {
    ProfileActivity activity = this.activity;
    switch (mode) {
      case 0:
        int i = ProfileActivity.DEFAULT_FLAG;
        e.getMessage();
        activity.loadDefaultAvatar();
        return;
      default:
        int i2 = ProfileActivity.DEFAULT_FLAG;
        Log.w("Aika_Profile", "Firebase deleteUser failed: " + e.getMessage(), e);
        // A message containing "recent" gets the fixed hint10 text; any other message, including a
        // null one, is passed as the format argument of hint2, and the null check avoids a
        // NullPointerException from contains.
        String noShowLevel = e.getMessage() != null && e.getMessage().contains("recent")
            ? activity.getString(R.string.delete_account_hint10)
            : activity.getString(R.string.delete_account_hint2, e.getMessage());
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        builder.setTitle(R.string.account);
        builder.setMessage(noShowLevel);
        builder.setPositiveButton(R.string.close, null);
        builder.show();
        return;
    }
  }
}
