package com.brilara.sleeptuning;

import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;

import java.io.File;

/**
 * Profile screen results. Mode 0: users/{uid} read while the local avatar is a file:// URI; the
 * stored web avatar replaces it only when that file is gone. Mode 1: users/{uid} read with no
 * local avatar; its avatarUri is kept and shown, or the default avatar is. Mode 2: the Firebase
 * account was deleted, so the local session ends too.
 */
public final class AvatarLoadListener implements OnSuccessListener {

    public final ProfileActivity activity;
    public final int mode;

    public AvatarLoadListener(ProfileActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onSuccess(Object result) {
        ProfileActivity activity = this.activity;
        switch (this.mode) {
            case 0: {
                String remote = ((DocumentSnapshot) result).getString("avatarUri");
                String local = activity.sessionHelper.getAvatarUri();
                String path = Uri.parse(local).getPath();
                if (remote != null && remote.startsWith("http") && (path == null || !new File(path).exists())) {
                    activity.sessionHelper.setAvatarUri(remote);
                    show(activity, remote);
                }
                return;
            }
            case 1: {
                DocumentSnapshot doc = (DocumentSnapshot) result;
                String remote = doc.exists() ? doc.getString("avatarUri") : null;
                if (remote == null || remote.isEmpty()) {
                    activity.loadDefaultAvatar();
                } else {
                    activity.sessionHelper.setAvatarUri(remote);
                    show(activity, remote);
                }
                return;
            }
            default:
                activity.logout(activity.getString(R.string.delete_account_done));
                return;
        }
    }

    private static void show(ProfileActivity activity, String uri) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        Glide.with(activity)
                .load(uri)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .circleCrop()
                .placeholder(R.drawable.ic_default_avatar)
                .error(R.drawable.ic_default_avatar)
                .into(activity.avatarView);
    }
}
