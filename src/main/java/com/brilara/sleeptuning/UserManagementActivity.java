/*
 * Account screen. onCreate loads the UserManager store, registers an image picker, binds five
 * buttons to UserManagementClickListener kinds 0 to 4, and fills in nickname, user id, phone and
 * avatar from the store. The static saveAvatarUri writes a new avatar URI and a timestamp to the
 * signed-in user's Firestore document.
 */
package com.brilara.sleeptuning;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;

public class UserManagementActivity extends BaseActivity {
    public static final int DEFAULT_VALUE;
    public TextView nicknameView;
    public TextView emailView;
    public TextView phoneView;
    public ImageView avatarView;
    public UserManager profileStore;
    public androidx.activity.result.ActivityResultLauncher<String> pickImageLauncher;

    static {
        DEFAULT_VALUE = 0;
    }

    /**
     * Does nothing when nobody is signed in. It uses update, which fails if users/{uid} does not
     * exist yet; the failure listener gets the uid and the same map.
     */
    public static void saveAvatarUri(String avatarUri) {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser == null) {
            return;
        }
        String string = currentUser.getUid();
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("avatarUri", avatarUri);
        // updatedAt is epoch milliseconds from the device clock.
        hashMap.put("updatedAt", System.currentTimeMillis());
        FirebaseFirestore.getInstance().collection("users").document(string).update(hashMap).addOnSuccessListener(new TaskSuccessListener(1)).addOnFailureListener(new SwitchingFailureListener(3, string, hashMap));
    }

    public final int dpToPx(float f) {
        // Rounds to the nearest pixel by adding 0.5 before the int cast: 15 dp at density 1.5 is
        // 22.5, plus 0.5 is 23.
        return (int)(f * this.getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_user_management);
        this.profileStore = UserManager.getInstance(this);
        // Registered in onCreate because result launchers must be registered before the activity
        // starts. Picked content goes to BatchResultCallback kind 13.
        this.pickImageLauncher = this.registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.GetContent(), new callback.BatchResultCallback(this, 13));
        this.avatarView = (ImageView)this.findViewById(R.id.iv_user_avatar);
        this.nicknameView = (TextView)this.findViewById(R.id.tv_user_nickname);
        this.emailView = (TextView)this.findViewById(R.id.tv_user_email);
        this.phoneView = (TextView)this.findViewById(R.id.tv_user_phone);
        this.findViewById(R.id.btn_user_back).setOnClickListener(new UserManagementClickListener(this, 0));
        this.findViewById(R.id.btn_change_avatar).setOnClickListener(new UserManagementClickListener(this, 1));
        this.findViewById(R.id.btn_edit_nickname).setOnClickListener(new UserManagementClickListener(this, 2));
        this.findViewById(R.id.btn_change_password).setOnClickListener(new UserManagementClickListener(this, 3));
        this.findViewById(R.id.btn_logout).setOnClickListener(new UserManagementClickListener(this, 4));
        this.nicknameView.setText(this.profileStore.getNickname());
        // The email row shows the store's user id value.
        this.emailView.setText(this.profileStore.getUserId());
        TextView textView = this.phoneView;
        UserManager profileStore = this.profileStore;
        String phoneKey = "phone_" + profileStore.getActiveUid();
        String string;
        // Fall back to the placeholder text when no phone number is stored
        if (((SharedPreferences) profileStore.target).getString(phoneKey, "").isEmpty()) {
            string = getString(R.string.phone_not_set);
        } else {
            UserManager store = this.profileStore;
            String key = "phone_" + store.getActiveUid();
            string = ((SharedPreferences) store.target).getString(key, "");
        }
        textView.setText(string);
        String avatarUri = this.profileStore.getAvatarUri();
        if (avatarUri != null && !avatarUri.isEmpty()) {
            // Both caches are skipped, so each load reads the avatar source again. The bundled
            // icon shows while it loads.
            Glide.with(this).load(avatarUri).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).circleCrop().placeholder(R.mipmap.ic_user_avatar).into(this.avatarView);
        } else {
            // With no stored URI, the bundled icon is shown, cropped to a circle like a loaded
            // avatar.
            Glide.with(this).load(Integer.valueOf(R.mipmap.ic_user_avatar)).circleCrop().into(this.avatarView);
        }
    }
}
