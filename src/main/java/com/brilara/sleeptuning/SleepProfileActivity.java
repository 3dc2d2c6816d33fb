/*
 * Builds a profile screen entirely in code: a header with an initial avatar, name and id, a follow
 * toggle, and a posts section with a loading line and back button. onCreate first works out whose
 * profile it is, from the "profile_uid" extra or else the signed-in user. That choice decides what
 * the header shows. For someone else's profile, a Firestore read of
 * users/{me}/following/{profileUid} sets isFollowing and relabels the button through
 * updateFollowButton. Posts load on a plain background thread: CommunityRequestRunnable gets this
 * activity, the signed-in user, the uid and the loading TextView.
 */
package com.brilara.sleeptuning;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SleepProfileActivity.java
 * プロファイル画面（フォロー・投稿一覧）
 */
public class SleepProfileActivity extends BaseActivity {

    public static final int INITIAL_STATE;

    /**
     * Null when there is no extra and no one is signed in; then no follow lookup or posts load is
     * started.
     */
    public String  profileUid;
    public boolean isOwnProfile;
    public TextView followButton;
    /**
     * Stays false unless the Firestore lookup finds the following document.
     */
    public boolean  isFollowing = false;
    /**
     * Filled only with the loading line here; the activity is passed to CommunityRequestRunnable,
     * which can reach this field.
     */
    public LinearLayout postsContainer;

    static {
        INITIAL_STATE = 0;
    }

    // JSONArray または List として格納された値を JSONArray で返す（無ければ null）
    public static JSONArray readJsonArray(JSONObject object, String key) {
        // optJSONArray covers the usual case and returns the stored array itself. The later branch
        // builds a new JSONArray from a stored List, keeping item order, and any other type or a
        // missing key gives null.
        JSONArray array = object.optJSONArray(key);
        if (array != null) {
            return array;
        }
        try {
            Object value = object.opt(key);
            if (value instanceof JSONArray) {
                return (JSONArray) value;
            }
            if (value instanceof List) {
                JSONArray converted = new JSONArray();
                for (Object item : (List<?>) value) {
                    converted.put(item);
                }
                return converted;
            }
        } catch (Exception ignored) {}
        return null;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsLogger.log(this);

        FirebaseUser fUser = FirebaseAuth.getInstance().getCurrentUser();
        profileUid = getIntent().getStringExtra("profile_uid");
        if (profileUid == null && fUser != null) profileUid = fUser.getUid();
        // Own profile only when someone is signed in and their uid equals profileUid. With no user
        // it is false, so the follow button appears and the guest name is shown.
        isOwnProfile = fUser != null && fUser.getUid().equals(profileUid);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF060E1D);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setVerticalScrollBarEnabled(false);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        // Values go through dp, so spacing scales with screen density.
        mainLayout.setPadding(dp(24), dp(68), dp(24), dp(36));

        // ── ヘッダー行 ─────────────────────────────────────
        LinearLayout headerLayout = new LinearLayout(this);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setGravity(Gravity.CENTER_VERTICAL);

        // アバター（イニシャル）
        FrameLayout avatarFrame = new FrameLayout(this);
        LinearLayout.LayoutParams afLp = new LinearLayout.LayoutParams(dp(56), dp(56));
        avatarFrame.setLayoutParams(afLp);
        GradientDrawable avatarBg = new GradientDrawable();
        avatarBg.setShape(GradientDrawable.OVAL);
        avatarBg.setColor(Color.argb(120, 3, 218, 197));
        avatarBg.setStroke(dp(2), Color.parseColor("#03DAC5"));
        avatarFrame.setBackground(avatarBg);

        UserManager um = UserManager.getInstance(this);
        // Other users' profiles get an empty nickname, which makes the initial fall back to "A"
        // and the name become the guest string.
        String nickname = isOwnProfile ? um.getNickname() : "";
        String initial  = (nickname != null && !nickname.isEmpty())
                ? nickname.substring(0, 1).toUpperCase() : "A";
        TextView avatarText = new TextView(this);
        avatarText.setText(initial);
        avatarText.setTextColor(Color.parseColor("#03DAC5"));
        avatarText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        avatarText.setTypeface(null, Typeface.BOLD);
        avatarText.setGravity(Gravity.CENTER);
        avatarText.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        avatarFrame.addView(avatarText);
        headerLayout.addView(avatarFrame);

        // ユーザー名・ID
        LinearLayout nameLayout = new LinearLayout(this);
        nameLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams nlLp = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        nlLp.leftMargin = dp(14);
        nameLayout.setLayoutParams(nlLp);

        TextView nameText = new TextView(this);
        String displayName = isOwnProfile
                ? (nickname != null && !nickname.isEmpty() ? nickname : getString(R.string.profile_default_name))
                : getString(R.string.profile_guest_name);
        nameText.setText(displayName);
        nameText.setTextColor(Color.WHITE);
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        nameText.setTypeface(null, Typeface.BOLD);
        nameLayout.addView(nameText);

        // The id row appears only on your own profile and only when the id is non-empty.
        String userId = isOwnProfile ? um.getUserId() : "";
        if (userId != null && !userId.isEmpty()) {
            TextView idText = new TextView(this);
            idText.setText(userId);
            idText.setTextColor(Color.argb(130, 150, 175, 195));
            idText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            idText.setPadding(0, dp(2), 0, 0);
            nameLayout.addView(idText);
        }
        headerLayout.addView(nameLayout);

        // フォローボタン（他人のプロフィールのみ）
        if (!isOwnProfile) {
            followButton = new TextView(this);
            followButton.setText(R.string.profile_follow);
            followButton.setTextColor(Color.parseColor("#03DAC5"));
            followButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            followButton.setGravity(Gravity.CENTER);
            followButton.setPadding(dp(16), dp(8), dp(16), dp(8));
            GradientDrawable btnBg = new GradientDrawable();
            btnBg.setShape(GradientDrawable.RECTANGLE);
            btnBg.setCornerRadius(dp(16));
            btnBg.setColor(Color.argb(30, 3, 218, 197));
            btnBg.setStroke(dp(1), Color.parseColor("#03DAC5"));
            followButton.setBackground(btnBg);
            followButton.setClickable(true);
            followButton.setFocusable(true);
            // A tap writes or deletes users/{me}/following/{profileUid}; the label follows the result.
            followButton.setOnClickListener(new FollowClickListener(this, 1));
            headerLayout.addView(followButton);

            // Reads the current user again because the lookup path needs the viewer's own uid.
            FirebaseUser me = FirebaseAuth.getInstance().getCurrentUser();
            if (me != null && profileUid != null) {
                FirebaseFirestore.getInstance().collection("users").document(me.getUid())
                        .collection("following").document(profileUid).get()
                        .addOnSuccessListener(doc -> {
                            if (doc.exists()) {
                                isFollowing = true;
                                updateFollowButton();
                            }
                        });
            }
        }
        mainLayout.addView(headerLayout);

        // ── スペーサー ──────────────────────────────────────
        View spacer = new View(this);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(24)));
        mainLayout.addView(spacer);

        // ── 投稿セクション ──────────────────────────────────
        TextView postsLabel = new TextView(this);
        postsLabel.setText(R.string.profile_posts_section);
        postsLabel.setTextColor(Color.argb(160, 150, 175, 195));
        postsLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        postsLabel.setTypeface(null, Typeface.BOLD);
        postsLabel.setPadding(0, 0, 0, dp(12));
        mainLayout.addView(postsLabel);

        postsContainer = new LinearLayout(this);
        postsContainer.setOrientation(LinearLayout.VERTICAL);
        mainLayout.addView(postsContainer);

        TextView loadingText = new TextView(this);
        loadingText.setText(R.string.profile_posts_loading);
        loadingText.setTextColor(Color.argb(80, 160, 185, 205));
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        loadingText.setPadding(0, dp(8), 0, 0);
        postsContainer.addView(loadingText);

        scrollView.addView(mainLayout);
        root.addView(scrollView);

        // ── 戻るボタン ──────────────────────────────────────
        ImageView backButton = new ImageView(this);
        backButton.setImageResource(android.R.drawable.ic_menu_revert);
        backButton.setColorFilter(Color.parseColor("#03DAC5"));
        backButton.setPadding(dp(8), dp(8), dp(8), dp(8));
        backButton.setClickable(true);
        backButton.setFocusable(true);
        backButton.setOnClickListener(v -> finish());

        FrameLayout.LayoutParams backLp = new FrameLayout.LayoutParams(dp(40), dp(40));
        backLp.gravity    = Gravity.TOP | Gravity.START;
        backLp.topMargin  = dp(36);
        backLp.leftMargin = dp(12);
        root.addView(backButton, backLp);

        // The whole view tree is built before it is set, so the posts loader below can update
        // views that are already attached.
        setContentView(root);

        // ── 投稿の読み込み ──────────────────────────────────
        String uid = profileUid;
        if (uid != null) {
            FirebaseUser myUser = FirebaseAuth.getInstance().getCurrentUser();
            if (myUser == null) {
                loadingText.setText(R.string.community_feed_login_required);
            } else {
                // The network work runs off the main thread; the runnable receives the loading
                // TextView so it can replace or update it.
                new Thread(new CommunityRequestRunnable(this, myUser, uid, loadingText, 1)).start();
            }
        }
    }

    // 現在のフォロー状態をボタン表示に反映する
    public final void updateFollowButton() {
        // Own profiles never create the button, so calls there do nothing. It is called from a
        // Firestore success listener, which by default runs on the main thread.
        if (followButton == null) return;
        if (isFollowing) {
            followButton.setText(R.string.profile_following);
            followButton.setTextColor(Color.argb(150, 3, 218, 197));
        } else {
            followButton.setText(R.string.profile_follow);
            followButton.setTextColor(Color.parseColor("#03DAC5"));
        }
    }

    public final int dp(int value) {
        // Scales by screen density and rounds; at density 2.75, dp(24) is 66 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
