/*
 * Shows the profile screen. onCreate binds the header views and gives each menu row its own
 * ProfileMenuClickListener, keyed by an integer action code. onResume rebuilds the header, avatar
 * and device line from the session every time the screen comes back to the front. Session state
 * comes from the UserManager instance held in sessionHelper, so onCreate must run before onResume
 * reads it. Avatar and device data can also be read from the signed-in Firebase user's Firestore
 * "users" document, with the results handed to listener objects that hold this activity. logout
 * clears both the Firebase and the local session and returns to the login screen.
 */
package com.brilara.sleeptuning;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.ui.AppHelper;

public class ProfileActivity extends BaseActivity {

    public static final int DEFAULT_FLAG;
    public ImageView avatarView;
    public TextView nameView, subtitleView;
    public View guestView, memberView;
    public UserManager sessionHelper;

    static {
        DEFAULT_FLAG = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Assigned before anything else because onResume calls sessionHelper without a null check.
        sessionHelper = UserManager.getInstance(this);
        // Each row gets a ProfileMenuClickListener with its own action code, and the code alone
        // decides what the click does, so codes must stay distinct per row.
        findViewById(R.id.btn_back).setOnClickListener(new ProfileMenuClickListener(this, 0));

        avatarView = findViewById(R.id.iv_profile_avatar);
        nameView = findViewById(R.id.profile_name);
        subtitleView = findViewById(R.id.profile_subtitle);
        guestView = findViewById(R.id.card_guest);
        memberView = findViewById(R.id.card_member);

        findViewById(R.id.profile_devices_row).setOnClickListener(new ProfileMenuClickListener(this, 5));
        subtitleView.setOnClickListener(new ProfileMenuClickListener(this, 9));

        // The guest and member containers may be missing from the layout, so they are wired only
        // when found; onResume makes the same null checks before toggling them.
        if (guestView != null) guestView.setOnClickListener(new ProfileMenuClickListener(this, 10));
        if (memberView != null) memberView.setOnClickListener(new ProfileMenuClickListener(this, 11));

        // Rows looked up by R.id are optional too, and each listener is attached only if its row
        // exists.
        View r5 = findViewById(R.id.row_clear_records);
        if (r5 != null) r5.setOnClickListener(new ProfileMenuClickListener(this, 12));
        View r6 = findViewById(R.id.row_export_data);
        if (r6 != null) r6.setOnClickListener(new ProfileMenuClickListener(this, 13));

        View r7 = findViewById(R.id.row_appearance);
        if (r7 != null) r7.setOnClickListener(new ProfileMenuClickListener(this, 1));
        View r8 = findViewById(R.id.row_privacy);
        if (r8 != null) r8.setOnClickListener(new ProfileMenuClickListener(this, 2));
        View r9 = findViewById(R.id.row_about);
        if (r9 != null) r9.setOnClickListener(new ProfileMenuClickListener(this, 3));
        View r10 = findViewById(R.id.row_help);
        if (r10 != null) r10.setOnClickListener(new ProfileMenuClickListener(this, 4));
        View r11 = findViewById(R.id.row_language);
        if (r11 != null) {
            TextView langValue = findViewById(R.id.text_language_value);
            if (langValue != null) {
                // "zh" shows the Chinese label, "en" shows English, and any other value shows
                // "Auto"; equals is called on the result, so getLanguage must not return null.
                String lang = AppHelper.getSavedLanguage(this);
                langValue.setText(lang.equals("zh") ? "中文" : lang.equals("en") ? "English" : "Auto");
            }
            r11.setOnClickListener(new ProfileMenuClickListener(this, 6));
        }
        
        View r12 = findViewById(R.id.row_feedback);
        if (r12 != null) r12.setOnClickListener(new ProfileMenuClickListener(this, 7));
        
        View r13 = findViewById(R.id.row_rate_app);
        if (r13 != null) r13.setOnClickListener(new ProfileMenuClickListener(this, 8));
        View r14 = findViewById(R.id.row_messages);
        if (r14 != null) r14.setOnClickListener(new ProfileMenuClickListener(this, 14));

        // Showing the version is best-effort: any exception, such as a failed package lookup, is
        // swallowed and the label keeps its layout text.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            TextView tvVersion = findViewById(R.id.text_version);
            if (tvVersion != null) {
                tvVersion.setText(String.format(getString(R.string.app_version), versionName));
            }
        } catch (Exception ignored) {}
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The header is rebuilt on every resume, so a sign-in or sign-out made on another screen
        // shows up on return.
        boolean isAuth = sessionHelper.isAuthenticated();

        if (!isAuth) {
            nameView.setText(R.string.profile_guest_name);
            nameView.setTextColor(android.graphics.Color.parseColor("#808B96"));
            subtitleView.setText(R.string.profile_account_hint);
            subtitleView.setTextColor(android.graphics.Color.parseColor("#00FBFF"));
        } else {
            nameView.setText(sessionHelper.getNickname());
            nameView.setTextColor(android.graphics.Color.WHITE);
            // When signed in, the subtitle shows the user id formatted through profile_uid_format
            // in the default locale.
            subtitleView.setText(String.format(java.util.Locale.getDefault(), getString(R.string.profile_uid_format), sessionHelper.getUserId()));
            subtitleView.setTextColor(android.graphics.Color.parseColor("#808B96"));
        }

        // Exactly one of the guest and member containers is visible, chosen by isAuth.
        if (guestView != null) guestView.setVisibility(!isAuth ? View.VISIBLE : View.GONE);
        if (memberView != null) memberView.setVisibility(isAuth ? View.VISIBLE : View.GONE);

        String localUri = sessionHelper.getAvatarUri();
        if (localUri != null && !localUri.isEmpty()) {
            // Both the disk and memory caches are bypassed, so the image is reloaded from the URI
            // on every resume instead of coming from cache.
            Glide.with(this)
                .load(localUri)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .circleCrop()
                .placeholder(R.drawable.ic_default_avatar)
                .error(R.drawable.ic_default_avatar)
                .into(avatarView);
            
            if (localUri.startsWith("file://")) {
                com.google.firebase.auth.FirebaseUser fu = com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser();
                if (fu != null) {
                    com.google.firebase.firestore.FirebaseFirestore.getInstance().collection("users").document(fu.getUid()).get()
                        .addOnSuccessListener(new AvatarLoadListener(this, 0));
                }
            }
        } else {
            com.google.firebase.auth.FirebaseUser fu = com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser();
            if (fu != null) {
                fu.getUid();
                com.google.firebase.firestore.FirebaseFirestore.getInstance().collection("users").document(fu.getUid()).get()
                    .addOnSuccessListener(new AvatarLoadListener(this, 1))
                    .addOnFailureListener(new ProfileFailureListener(this, 0));
            } else {
                loadDefaultAvatar();
            }
        }

        // Signed-out users see a fixed string. Signed-in users trigger a read of
        // users/{uid}/devices/primary, and SwitchingSuccessListener mode 3 receives the result
        // together with the TextView to fill.
        TextView tvDevices = findViewById(R.id.text_device_count);
        if (tvDevices != null) {
            com.google.firebase.auth.FirebaseUser currentUser = com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser();
            if (currentUser == null) {
                tvDevices.setText(R.string.profile_devices_sub);
            } else {
                com.google.firebase.firestore.FirebaseFirestore.getInstance().collection("users").document(currentUser.getUid()).collection("devices").document("primary").get()
                    .addOnSuccessListener(new SwitchingSuccessListener(3, this, tvDevices));
            }
        }
    }

    /**
     * Fallback avatar, circle-cropped like the loaded one so both look the same.
     */
    public final void loadDefaultAvatar() {
        Glide.with(this).load(R.drawable.ic_default_avatar).circleCrop().into(avatarView);
    }

    /**
     * Errors from Firebase sign-out are ignored so the local session is still cleared. NEW_TASK
     * with CLEAR_TOP brings LoginActivity forward and removes activities above it, and finish
     * drops this screen; msg is shown as a short toast first.
     */
    public final void logout(String msg) {
        try {
            com.google.firebase.auth.FirebaseAuth.getInstance().signOut();
        } catch (Exception ignored) {}
        sessionHelper.signOut();
        android.widget.Toast.makeText(this, msg, android.widget.Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
