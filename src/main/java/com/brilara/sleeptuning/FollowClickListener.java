/*
 * Click handler for SleepProfileActivity: mode 0 closes the screen, and any other mode toggles
 * whether the signed-in user follows the profile shown. The follow state lives in the Firestore
 * document users/{myUid}/following/{profileUid}. Following writes targetUid and followedAt there,
 * and unfollowing deletes the document. The activity's isFollowing flag picks the direction, and
 * both the success and failure listeners get the activity so they can update it.
 */
package com.brilara.sleeptuning;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseUser;

public final class FollowClickListener implements View.OnClickListener {

    public final int field;
    public final SleepProfileActivity activityRef;

    public FollowClickListener(SleepProfileActivity activity, int i) {
        field = i;
        activityRef = activity;
    }

    @Override
    public final void onClick(View view) {
        SleepProfileActivity activity = activityRef;
        switch (field) {
            case 0:
                int i = SleepProfileActivity.INITIAL_STATE;
                activity.finish();
                return;
            default:
                int i2 = SleepProfileActivity.INITIAL_STATE;
                activity.getClass();
                FirebaseUser currentUser = com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser();
                // A signed-out user only sees a toast, and nothing is written.
                if (currentUser == null) {
                    Toast.makeText(activity, R.string.community_follow_toast_login, Toast.LENGTH_SHORT).show();
                    return;
                }
                TextView textView = activity.followButton;
                if (textView != null) {
                    // The button is disabled while the request runs, so repeated taps cannot send
                    // overlapping writes.
                    textView.setEnabled(false);
                }
                com.google.firebase.firestore.DocumentReference doc = com.google.firebase.firestore.FirebaseFirestore.getInstance()
                        .collection("users").document(currentUser.getUid())
                        .collection("following").document(activity.profileUid);

                if (activity.isFollowing) {
                    doc.delete()
                            .addOnSuccessListener(new SleepProfileSuccessListener(activity, 2))
                            .addOnFailureListener(new EnableOnFailureListener(activity, 0));
                } else {
                    java.util.HashMap<String, Object> data = new java.util.HashMap<>();
                    data.put("targetUid", activity.profileUid);
                    // followedAt comes from the device clock in milliseconds, not from a server
                    // timestamp.
                    data.put("followedAt", System.currentTimeMillis());
                    doc.set(data)
                            .addOnSuccessListener(new SleepProfileSuccessListener(activity, 0))
                            .addOnFailureListener(new EnableOnFailureListener(activity, 1));
                }
        }
    }
}
