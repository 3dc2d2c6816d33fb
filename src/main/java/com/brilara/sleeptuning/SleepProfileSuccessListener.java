/*
 * Applies Firestore success results to the profile screen's follow state. Mode 0 marks the viewer
 * as following, mode 1 reads a fetched document and treats its existence as following, and other
 * modes mark the viewer as not following. Every mode refreshes the follow button, and every mode
 * except 1 also enables it again.
 */
package com.brilara.sleeptuning;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;

public final class SleepProfileSuccessListener implements OnSuccessListener {

    public final SleepProfileActivity activity;
    public final int mode;

    public SleepProfileSuccessListener(SleepProfileActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onSuccess(Object result) {
        SleepProfileActivity self = this.activity;
        switch (mode) {
            case 0:
                Void unused = (Void) result;
                self.isFollowing = true;
                self.updateFollowButton();
                if (self.followButton != null) {
                    self.followButton.setEnabled(true);
                    return;
                }
                return;
            case 1:
                // This mode leaves the button's enabled state unchanged.
                DocumentSnapshot doc = (DocumentSnapshot) result;
                int i = SleepProfileActivity.INITIAL_STATE;
                self.isFollowing = doc.exists();
                self.updateFollowButton();
                return;
            default:
                Void unused2 = (Void) result;
                self.isFollowing = false;
                self.updateFollowButton();
                if (self.followButton != null) {
                    self.followButton.setEnabled(true);
                    return;
                }
                return;
        }
    }
}
