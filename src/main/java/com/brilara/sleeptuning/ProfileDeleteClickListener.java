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
    // Mode 0 asks for confirmation; its delete button builds a mode 1 listener that performs the
    // deletion.
    switch (mode) {
      case 0:
        int i = ProfileActivity.DEFAULT_FLAG;
        H0.K_2 builder = new H0.K_2(
            activity, android.R.style.Theme_DeviceDefault_Dialog_Alert);
        builder.l(2131820612);
        builder.i(2131820952);
        builder.k(R.string.delete, new ProfileDeleteClickListener(activity, 1));
        builder.j(2131821793, null);
        builder.m();
        return;
      default:
        int i2 = ProfileActivity.DEFAULT_FLAG;
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // With no signed-in user there is nothing to delete, so the user is logged out with a
        // credentials message.
        if (currentUser == null) {
          activity.logout(activity.getString(R.string.credentials_incorrect));
        } else {
          // Shown before the asynchronous delete, whose outcome goes to the success and failure
          // listeners.
          Toast.makeText(activity, R.string.delete_account_hint0, 0).show();
          currentUser.delete()
              .addOnSuccessListener(new AvatarLoadListener(activity, 2))
              .addOnFailureListener(new ProfileFailureListener(activity, 1));
        }
        return;
    }
  }
}
