package callback;

import android.net.Uri;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;

import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.UserManagementActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Result of the avatar picker of UserManagementActivity (kind 13). The picked image is copied into
 * the app's own files, since the picker's content URI stops being readable later, and that file
 * becomes the account's avatar: locally, on screen and in users/{uid}.avatarUri. A cancelled pick
 * (null URI) changes nothing.
 */
public final class BatchResultCallback implements ActivityResultCallback<Uri> {

    public final UserManagementActivity activity;
    public final int kind;

    public BatchResultCallback(UserManagementActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onActivityResult(Uri picked) {
        UserManagementActivity activity = this.activity;
        if (picked == null) {
            return;
        }
        File file = new File(activity.getFilesDir(), "avatar_" + activity.profileStore.getActiveUid() + ".jpg");
        try (InputStream in = activity.getContentResolver().openInputStream(picked);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new java.io.FileNotFoundException(picked.toString());
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            Toast.makeText(activity, activity.getString(R.string.avatar_save_failed, e.getMessage()), Toast.LENGTH_SHORT).show();
            return;
        }
        String avatarUri = Uri.fromFile(file).toString();
        activity.profileStore.setAvatarUri(avatarUri);
        Glide.with(activity).load(avatarUri).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                .circleCrop().into(activity.avatarView);
        UserManagementActivity.saveAvatarUri(avatarUri);
    }
}
