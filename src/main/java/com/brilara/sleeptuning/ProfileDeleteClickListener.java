/*
 * Drives account deletion from ProfileActivity in two dialog steps chosen by mode. Mode 0 opens a
 * confirmation dialog whose Delete button is another instance with mode 1, and any non-zero mode
 * deletes the signed-in Firebase user. Success goes to AvatarLoadListener mode 2 and failure to
 * ProfileFailureListener mode 1.
 */
package com.brilara.sleeptuning;

import android.content.DialogInterface;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public final class ProfileDeleteClickListener implements DialogInterface.OnClickListener {
  public final int mode;
  public final ProfileActivity activity;

  public ProfileDeleteClickListener(ProfileActivity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }

  @Override // android.content.DialogInterface.OnClickListener
  public final void onClick(DialogInterface dialog, int which) {
    ProfileActivity activity = this.activity;
    switch (mode) {
      case 0:
        int i = ProfileActivity.DEFAULT_FLAG;
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(
            activity, android.R.style.Theme_DeviceDefault_Dialog_Alert);
        builder.setTitle(R.string.delete_account_title);
        builder.setMessage(R.string.delete_account_message);
        // Chaining to mode 1 here means deletion happens only after the user confirms in this
        // second dialog.
        builder.setPositiveButton(R.string.delete, new ProfileDeleteClickListener(activity, 1));
        builder.setNegativeButton(R.string.cancel_button, null);
        builder.show();
        return;
      default:
        int i2 = ProfileActivity.DEFAULT_FLAG;
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // With no signed-in user there is nothing to delete, so the activity logs out with the
        // credentials-incorrect message.
        if (currentUser == null) {
          activity.logout(activity.getString(R.string.credentials_incorrect));
        } else {
          // The toast appears before the asynchronous delete, whose outcome arrives later through
          // the listeners below.
          Toast.makeText(activity, R.string.delete_account_hint0, Toast.LENGTH_SHORT).show();
          currentUser.delete()
              .addOnSuccessListener(new AvatarLoadListener(activity, 2))
              .addOnFailureListener(new ProfileFailureListener(activity, 1));
        }
        return;
    }
  }
}
