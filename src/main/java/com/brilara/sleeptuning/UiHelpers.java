/*
 * Shared UI and network helpers: one process-wide HTTP client, a single background thread and a
 * JSON media type, plus a builder for rounded message bubbles that are appended to a LinearLayout.
 */
package com.brilara.sleeptuning;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public abstract class UiHelpers {
    public static final OkHttpClient httpClient = new OkHttpClient();
    /**
     * There is one worker thread, so submitted tasks run one at a time in the order they were
     * submitted.
     */
    public static final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    public static final MediaType jsonMediaType = MediaType.parse("application/json");

    /**
     * Builds a rounded bubble and colors it by isUser. User bubbles are aligned to the end and
     * others to the start. The bubble is appended to container and returned for the caller to
     * keep.
     */
    public static TextView addChipView(Context context, LinearLayout container, boolean isUser, String text) {
        TextView messageText = new TextView(context);
        messageText.setText(text);
        messageText.setTextSize(13.0f);
        messageText.setPadding(
            dpToPx(context, 11),
            dpToPx(context, 9),
            dpToPx(context, 13),
            dpToPx(context, 9)
        );

        GradientDrawable background = new GradientDrawable();
        if (isUser) {
            background.setColor(Color.parseColor("#00FBFF"));
            messageText.setTextColor(Color.parseColor("#020810"));
        } else {
            background.setColor(Color.parseColor("#1a2840"));
            messageText.setTextColor(Color.parseColor("#cbd5e1"));
        }
        background.setCornerRadius(dpToPx(context, 12));
        messageText.setBackground(background);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = isUser ? Gravity.END : Gravity.START;
        layoutParams.topMargin = dpToPx(context, 5);
        layoutParams.bottomMargin = dpToPx(context, 5);
        messageText.setLayoutParams(layoutParams);

        container.addView(messageText);
        return messageText;
    }

    /**
     * The cast truncates toward zero: at density 2.75, 11 dp gives 30.25 and returns 30.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }
}
