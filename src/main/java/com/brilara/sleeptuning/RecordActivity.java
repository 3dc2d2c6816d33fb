/*
 * Builds, entirely in code, a screen where the user writes a short note and picks one state chip
 * before saving. The screen is a vertical column: a counter, a hint, a 60-character input with an
 * underline, rows of chips grouped by phase from RecordData, a save button, a hidden feedback
 * label and a hidden skip button. Chip taps go to TabClickListener with the chip's state index,
 * text edits go to MultiTextWatcher, and both buttons go to RecordSaveClickListener.
 * updateSaveButton allows saving only when text and a chip are both present. selectedIndex and
 * chipViews are the state these helpers share.
 */
package com.brilara.sleeptuning;

import android.view.Gravity;
import android.util.TypedValue;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RecordActivity extends BaseActivity {
    public EditText inputField;
    /**
     * Index of the chosen chip into chipViews and the state label arrays; -1 means no chip is
     * chosen.
     */
    public int selectedIndex;
    public TextView countLabel, hintLabel, saveButton, skipButton, feedbackLabel;
    public static final int UNSET;
    /**
     * Fixed at 10 slots, so every index covered by RecordData.PHASE_RANGES must be below 10, or
     * the build loop throws ArrayIndexOutOfBoundsException.
     */
    public final TextView[] chipViews;

    static {
        UNSET = 0;
    }

    public RecordActivity() {
        String[] stateKeys = RecordData.STATE_KEYS;
        chipViews = new TextView[10];
        // Starting at -1 means updateSaveButton treats the screen as having no selection until a
        // chip is tapped.
        selectedIndex = -1;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AnalyticsLogger.makeBarsTransparent(this);
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(-16049618);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(dp(28), dp(32), dp(28), dp(32));
        countLabel = new TextView(this);
        Object[] formatArgs = new Object[1];
        // The counter shows the next record number, stored posts plus one; with 4 saved posts it
        // shows 5.
        formatArgs[0] = Integer.valueOf(RecordData.loadPosts(this).size() + 1);
        countLabel.setText(getString(R.string.record_count_label, formatArgs));
        countLabel.setTextColor(Color.argb(200, 200, 220, 235));
        countLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
        countLabel.setPadding(0, 0, 0, dp(32));
        linearLayout.addView(countLabel);
        hintLabel = new TextView(this);
        hintLabel.setText(R.string.record_hint);
        hintLabel.setTextColor(Color.argb(160, 160, 185, 205));
        hintLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
        hintLabel.setPadding(0, 0, 0, dp(12));
        linearLayout.addView(hintLabel);
        inputField = new EditText(this);
        inputField.setHint(R.string.record_input_hint);
        inputField.setHintTextColor(Color.argb(100, 170, 190, 210));
        inputField.setTextColor(Color.argb(240, 230, 240, 250));
        inputField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
        inputField.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        inputField.setBackground(null);
        // LengthFilter caps the text at 60 characters, while setMaxLines(3) only limits how tall
        // the field grows.
        inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
        inputField.setPadding(0, dp(8), 0, dp(8));
        inputField.setMaxLines(3);
        inputField.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.addView(inputField);
        View underline = new View(this);
        underline.setBackgroundColor(Color.argb(50, 180, 210, 230));
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(-1, dp(1));
        lineParams.bottomMargin = dp(36);
        underline.setLayoutParams(lineParams);
        linearLayout.addView(underline);
        TextView quickTagLabel = new TextView(this);
        quickTagLabel.setText(R.string.record_quick_select);
        quickTagLabel.setTextColor(Color.argb(140, 150, 175, 195));
        quickTagLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        quickTagLabel.setPadding(0, 0, 0, dp(12));
        linearLayout.addView(quickTagLabel);
        LinearLayout chipsContainer = new LinearLayout(this);
        chipsContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        containerParams.bottomMargin = dp(12);
        chipsContainer.setLayoutParams(containerParams);
        // Chinese label sets are used when the first configured locale's language is "zh", English
        // sets otherwise; both sets must be indexed the same way.
        String[] phaseLabels = "zh".equals(getResources().getConfiguration().getLocales().get(0).getLanguage())
                ? RecordData.PHASE_LABELS_ZH : RecordData.PHASE_LABELS_EN;
        String[] stateLabels = "zh".equals(getResources().getConfiguration().getLocales().get(0).getLanguage())
                ? RecordData.STATE_LABELS_ZH : RecordData.STATE_LABELS_EN;
        // Phase k owns state indices from PHASE_RANGES[k][0] inclusive to PHASE_RANGES[k][1]
        // exclusive; for example, a range of {0,3} puts chips 0, 1 and 2 in that phase's row.
        // PHASE_RANGES needs at least as many entries as phaseLabels.
        for (int k = 0; k < phaseLabels.length; k++) {
            String phaseLabel = phaseLabels[k];
            int start = RecordData.PHASE_RANGES[k][0];
            int end = RecordData.PHASE_RANGES[k][1];
            TextView phaseTitle = new TextView(this);
            phaseTitle.setText(phaseLabel);
            phaseTitle.setTextColor(Color.argb(110, 150, 175, 195));
            phaseTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.0f);
            // Only the first phase title gets no top padding, so the group starts flush and later
            // phases are spaced apart.
            phaseTitle.setPadding(0, k == 0 ? 0 : dp(14), 0, dp(6));
            chipsContainer.addView(phaseTitle);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.START);
            for (int idx = start; idx < end; idx++) {
                TextView chip = new TextView(this);
                chip.setText(stateLabels[idx]);
                chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
                chip.setPadding(dp(14), dp(9), dp(14), dp(9));
                chip.setGravity(Gravity.CENTER);
                chip.setBackground(chipBackground(false));
                chip.setTextColor(Color.argb(195, 180, 200, 215));
                LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                chipParams.rightMargin = dp(8);
                chip.setLayoutParams(chipParams);
                // The listener receives the chip's overall index, not its position in the row, so
                // selectedIndex maps straight to chipViews and stateLabels.
                chip.setOnClickListener(new TabClickListener(this, idx));
                chipViews[idx] = chip;
                row.addView(chip);
            }
            // Each row sits in its own horizontal scroller, so a long row scrolls sideways instead
            // of being clipped.
            HorizontalScrollView scroll = new HorizontalScrollView(this);
            scroll.setHorizontalScrollBarEnabled(false);
            scroll.addView(row);
            chipsContainer.addView(scroll);
        }
        linearLayout.addView(chipsContainer);
        saveButton = new TextView(this);
        saveButton.setText(R.string.record_register_btn);
        saveButton.setTextColor(-1);
        saveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        saveButton.setGravity(Gravity.CENTER);
        saveButton.setPadding(dp(40), dp(14), dp(40), dp(14));
        saveButton.setBackground(buttonBackground());
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        saveParams.gravity = 1;
        saveParams.topMargin = dp(28);
        saveButton.setLayoutParams(saveParams);
        // The save button starts half transparent; updateSaveButton later uses 0.4 for its
        // disabled look and 1.0 when saving is allowed.
        saveButton.setAlpha(0.5f);
        saveButton.setOnClickListener(new RecordSaveClickListener(this, 0));
        linearLayout.addView(saveButton);
        feedbackLabel = new TextView(this);
        feedbackLabel.setTextColor(Color.argb(180, 180, 205, 225));
        feedbackLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
        feedbackLabel.setGravity(Gravity.CENTER);
        feedbackLabel.setPadding(dp(24), dp(24), dp(24), dp(14));
        // The feedback label starts fully transparent, and the skip button is also removed from
        // layout, so other code must show them.
        feedbackLabel.setAlpha(0.0f);
        linearLayout.addView(feedbackLabel);
        skipButton = new TextView(this);
        skipButton.setText(R.string.record_skip);
        skipButton.setTextColor(-1);
        skipButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
        skipButton.setGravity(Gravity.CENTER);
        skipButton.setPadding(dp(36), dp(12), dp(36), dp(12));
        skipButton.setBackground(buttonBackground());
        LinearLayout.LayoutParams skipParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        skipParams.gravity = 1;
        skipParams.topMargin = dp(4);
        skipButton.setLayoutParams(skipParams);
        skipButton.setAlpha(0.0f);
        skipButton.setVisibility(View.GONE);
        skipButton.setOnClickListener(new RecordSaveClickListener(this, 1));
        linearLayout.addView(skipButton);
        frameLayout.addView(linearLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(frameLayout);
        // The watcher is attached last, once every view it may update exists.
        inputField.addTextChangedListener(new MultiTextWatcher(this, 0));
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel; at density 2.75, dp(28) gives 77.
     */
    public final int dp(int i) {
        return Math.round(((float) i) * getResources().getDisplayMetrics().density);
    }

    public final void updateSaveButton() {
        // Both conditions are needed: the trimmed text is non-empty and a chip is chosen, so input
        // made only of spaces counts as empty.
        boolean z = inputField.getText().toString().trim().length() > 0 && selectedIndex >= 0;
        saveButton.setAlpha(z ? 1.0f : 0.4f);
        saveButton.setEnabled(z);
    }

    /**
     * A selected chip gets a tinted fill and a stronger stroke, an unselected one a faint white
     * fill; a new drawable is built on every call, so each chip owns its own.
     */
    public final GradientDrawable chipBackground(boolean z) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(0);
        gradientDrawable.setCornerRadius((float) dp(16));
        gradientDrawable.setColor(z ? Color.argb(60, 0, 251, 255) : Color.argb(25, 255, 255, 255));
        gradientDrawable.setStroke(dp(1), z ? Color.argb(150, 0, 251, 255) : Color.argb(60, 255, 255, 255));
        return gradientDrawable;
    }

    /**
     * Shared rounded pill style for the save and skip buttons, with a 26 dp corner radius.
     */
    public final GradientDrawable buttonBackground() {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(0);
        gradientDrawable.setCornerRadius((float) dp(26));
        gradientDrawable.setColor(Color.argb(40, 255, 255, 255));
        gradientDrawable.setStroke(dp(1), Color.argb(130, 255, 255, 255));
        return gradientDrawable;
    }
}
