/*
 * Builds a device screen in code: a title, a subtitle, a content area and a back button. It then
 * fills the content area according to the signed-in user's Firestore record at
 * users/{uid}/devices/primary. The content area starts with a checking message, and the snapshot
 * and failure listeners, or a UI-thread runnable when no one is signed in, take over from there.
 * showSetupForm and showDeviceStatus each clear the content area and rebuild it, so only one of
 * the two is on screen at a time. The dp, card, label, spacer, input and row helpers give every
 * widget the same sizing and styling.
 */
package com.brilara.sleeptuning;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public class DeviceManagementActivity extends BaseActivity {

    /**
     * JSON content type with a UTF-8 charset, in the form OkHttp uses for request bodies.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    public LinearLayout contentLayout;
    /**
     * A single worker thread, so tasks submitted to it run one at a time in submission order;
     * onDestroy shuts it down.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Connections give up after 15 seconds and reads after 20.
     */
    public final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsLogger.makeBarsTransparent(this);

		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(0xFF050714);

		ScrollView scroll = new ScrollView(this);
		scroll.setVerticalScrollBarEnabled(false);
		// -1 is MATCH_PARENT, so the scroll view fills the root in both directions.
		root.addView(scroll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		LinearLayout container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setPadding(dp(24), dp(68), dp(24), dp(56));
		scroll.addView(container);

		// Title
		TextView title = new TextView(this);
		title.setText(R.string.device_title);
		title.setTextColor(Color.argb(230, 220, 235, 245));
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		title.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
		title.setPadding(0, 0, 0, dp(4));
		container.addView(title);

		// Subtitle
		TextView subtitle = new TextView(this);
		subtitle.setText(R.string.device_subtitle);
		subtitle.setTextColor(Color.argb(100, 150, 175, 195));
		subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		subtitle.setPadding(0, 0, 0, dp(28));
		container.addView(subtitle);

		// Content area (will be populated after Firestore check)
		contentLayout = new LinearLayout(this);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		// Only this layout is swapped between the loading text, the setup form and the device
		// status; the title, subtitle and back button stay in place.
		container.addView(contentLayout);

		// Back button
		ImageView backBtn = new ImageView(this);
		backBtn.setImageResource(android.R.drawable.ic_menu_revert);
		backBtn.setColorFilter(Color.parseColor("#03DAC5"));
		backBtn.setPadding(dp(8), dp(8), dp(8), dp(8));
		backBtn.setClickable(true);
		backBtn.setFocusable(true);
		// Mode 0 of DeviceManagementClickListener handles the back tap; mode 1 is used by the
		// remove button.
		backBtn.setOnClickListener(new DeviceManagementClickListener(this, 0));
		FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(dp(40), dp(40));
		bp.gravity = Gravity.START | Gravity.TOP;
		bp.topMargin = dp(36);
		bp.leftMargin = dp(12);
		root.addView(backBtn, bp);

		setContentView(root);

		// Show loading
		contentLayout.removeAllViews();
		TextView loading = new TextView(this);
		loading.setText(R.string.device_checking);
		loading.setTextColor(Color.argb(120, 150, 175, 195));
		loading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		contentLayout.addView(loading);

		// Check Firestore
		FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
		// Without a signed-in user there is no path to query, so the mode 0 runnable runs and
		// onCreate returns before any Firestore call; onCreate is already on the UI thread, so
		// runOnUiThread runs it at once.
		if (user == null) {
			runOnUiThread(new DeviceManagementRunnable(this, 0));
			return;
		}

		// The record is read once, not listened to. On success the snapshot goes to
		// DeviceSnapshotSuccessListener with mode 1, and on failure the error goes to
		// app.handlers.ReportFailureListener with mode 1, both built around this activity.
		FirebaseFirestore.getInstance()
				.collection("users").document(user.getUid())
				.collection("devices").document("primary")
				.get()
				.addOnSuccessListener(new DeviceSnapshotSuccessListener(this, 1))
				.addOnFailureListener(new app.handlers.ReportFailureListener(this, 1));
	}

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest value; at density
     * 2.75, dp(24) is 66 and dp(1) is 3.
     */
    public final int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Returns a vertical card that is full width and wraps its height (-1 and -2), with 16dp
     * padding, 14dp corners, the given fill and a faint 1dp white outline; callers add children
     * and may change the padding.
     */
    public final LinearLayout createCard(int bgColor) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(14));
        bg.setColor(bgColor);
        bg.setStroke(dp(1), Color.argb(40, 255, 255, 255));
        card.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        card.setLayoutParams(lp);
        return card;
    }

    /**
     * Replaces the content area with an info card, a name field prefilled with Nimbus, an empty
     * serial field and a save button. The fields are local to this method, so the save listener
     * receives them directly, together with the activity and the button itself. Calling this again
     * builds fresh fields and drops whatever was typed.
     */
    public final void showSetupForm() {
        contentLayout.removeAllViews();

        // Info card
        LinearLayout infoCard = createCard(0xFF0D1A2A);
        TextView infoText = new TextView(this);
        infoText.setText(R.string.device_setup_description);
        infoText.setTextColor(Color.argb(180, 170, 210, 240));
        infoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        infoText.setLineSpacing(dp(3), 1f);
        infoCard.addView(infoText);
        contentLayout.addView(infoCard);

        contentLayout.addView(createSpacer(16));

        // Device name input
        TextView nameLabel = createLabel(getString(R.string.device_name_label));
        contentLayout.addView(nameLabel);

        EditText nameInput = createInputField(getString(R.string.device_name_hint), "Nimbus");
        contentLayout.addView(nameInput);

        contentLayout.addView(createSpacer(16));

        // Serial input
        TextView serialLabel = createLabel(getString(R.string.device_serial_label));
        contentLayout.addView(serialLabel);

        EditText serialInput = createInputField(getString(R.string.device_serial_hint), "");
        // This input type replaces the plain text type set by createInputField and adds the flag
        // that asks the keyboard for capital letters.
        serialInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        contentLayout.addView(serialInput);

        contentLayout.addView(createSpacer(28));

        // Save button
        TextView saveBtn = new TextView(this);
        saveBtn.setText(R.string.save);
        saveBtn.setTextColor(Color.parseColor("#050714"));
        saveBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        saveBtn.setTypeface(null, Typeface.BOLD);
        saveBtn.setGravity(Gravity.CENTER);
        saveBtn.setPadding(0, dp(14), 0, dp(14));
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setShape(GradientDrawable.RECTANGLE);
        btnBg.setCornerRadius(dp(12));
        btnBg.setColor(Color.parseColor("#03DAC5"));
        saveBtn.setBackground(btnBg);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        saveBtn.setLayoutParams(blp);
        saveBtn.setClickable(true);
        saveBtn.setFocusable(true);
        saveBtn.setOnClickListener(new ActionClickListener2((Object) this, (Object) nameInput, (Object) serialInput, (View) saveBtn, 1));
        contentLayout.addView(saveBtn);
    }

    /**
     * Replaces the content area with a status card and a remove button. Only the exact string
     * active counts as connected, so null or any other value, such as Active, shows the
     * not-detected text in orange along with the extra hint.
     */
    public final void showDeviceStatus(String model, String pairedAt, String status) {
        contentLayout.removeAllViews();
        LinearLayout card = createCard(0xFF0A1A2A);
        card.setPadding(dp(20), dp(20), dp(20), dp(20));

        boolean isConnected = "active".equals(status);
        TextView statusLabel = new TextView(this);
        int statusTextRes = isConnected ? R.string.device_status_connected : R.string.device_status_not_detected;
        statusLabel.setText(statusTextRes);
        statusLabel.setTextColor(Color.parseColor(isConnected ? "#03DAC5" : "#FF8C42"));
        statusLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        statusLabel.setTypeface(null, Typeface.BOLD);
        statusLabel.setPadding(0, 0, 0, dp(12));
        card.addView(statusLabel);

        // A null model falls back to FLEX-BM01 and a null pairedAt to a dash, and pairedAt is the
        // value that fills the row labelled with device_status_serial; the brand and sampling rows
        // are fixed text.
        card.addView(createInfoRow(getString(R.string.device_status_model), model != null ? model : "FLEX-BM01"));
        card.addView(createInfoRow(getString(R.string.device_status_serial), pairedAt != null ? pairedAt : "—"));
        card.addView(createInfoRow(getString(R.string.device_status_brand), "Valnotix AI"));
        card.addView(createInfoRow(getString(R.string.device_status_sampling), "250 Hz"));

        contentLayout.addView(card);
        contentLayout.addView(createSpacer(24));

        // Info hint if not connected
        if (!isConnected) {
            TextView hint = new TextView(this);
            hint.setText(R.string.device_not_available_msg);
            hint.setTextColor(Color.argb(160, 255, 180, 80));
            hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            hint.setLineSpacing(dp(3), 1f);
            hint.setPadding(0, 0, 0, dp(20));
            contentLayout.addView(hint);
        }

        // Remove button
        TextView removeBtn = new TextView(this);
        removeBtn.setText(R.string.settings_remove);
        removeBtn.setTextColor(Color.argb(200, 255, 90, 90));
        removeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        removeBtn.setGravity(Gravity.CENTER);
        removeBtn.setPadding(0, dp(14), 0, dp(14));
        GradientDrawable rb = new GradientDrawable();
        rb.setShape(GradientDrawable.RECTANGLE);
        rb.setCornerRadius(dp(12));
        rb.setColor(Color.argb(30, 255, 90, 90));
        rb.setStroke(dp(1), Color.argb(80, 255, 90, 90));
        removeBtn.setBackground(rb);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        removeBtn.setLayoutParams(rlp);
        removeBtn.setClickable(true);
        removeBtn.setFocusable(true);
        // Mode 1 of the same listener class that the back button uses with mode 0.
        removeBtn.setOnClickListener(new DeviceManagementClickListener(this, 1));
        contentLayout.addView(removeBtn);
    }

    /**
     * Returns an empty full-width view used as a vertical gap; a dpHeight of 16 at density 2 gives
     * 32 px.
     */
    public final View createSpacer(int dpHeight) {
        View space = new View(this);
        space.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(dpHeight)));
        return space;
    }

    /**
     * The label's 6dp bottom margin sets the gap between it and whatever is added next.
     */
    public final TextView createLabel(String text) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextColor(Color.argb(160, 150, 175, 200));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(6);
        label.setLayoutParams(lp);
        return label;
    }

    /**
     * Builds a plain text field with the given hint and starting text, full width, with rounded
     * corners and a translucent outline. value may be empty, as it is for the serial field, and
     * callers may change the input type afterwards.
     */
    public final EditText createInputField(String hint, String value) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setHintTextColor(Color.argb(80, 150, 175, 200));
        input.setText(value);
        input.setTextColor(Color.WHITE);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        input.setPadding(dp(14), dp(12), dp(14), dp(12));
        GradientDrawable inputBg = new GradientDrawable();
        inputBg.setShape(GradientDrawable.RECTANGLE);
        inputBg.setCornerRadius(dp(10));
        inputBg.setColor(Color.argb(30, 255, 255, 255));
        inputBg.setStroke(dp(1), Color.argb(60, 255, 255, 255));
        input.setBackground(inputBg);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        input.setLayoutParams(ip);
        return input;
    }

    /**
     * Places a label and a value side by side with zero widths and weights of 1 and 1.5, so the
     * label takes two fifths of the row and the bold, end-aligned value three fifths; rows are
     * spaced 10dp apart.
     */
    public final LinearLayout createInfoRow(String label, String value) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rp.bottomMargin = dp(10);
        row.setLayoutParams(rp);

        TextView k = new TextView(this);
        k.setText(label);
        k.setTextColor(Color.argb(140, 150, 175, 200));
        k.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        k.setLayoutParams(kp);
        row.addView(k);

        TextView v = new TextView(this);
        v.setText(value);
        v.setTextColor(Color.argb(220, 220, 235, 248));
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        v.setTypeface(null, Typeface.BOLD);
        v.setGravity(Gravity.END);
        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.5f);
        v.setLayoutParams(vp);
        row.addView(v);

        return row;
    }

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// shutdownNow interrupts any running task and discards queued ones, so nothing submitted
		// to the executor keeps working after the screen is gone.
		executor.shutdownNow();
	}
}
