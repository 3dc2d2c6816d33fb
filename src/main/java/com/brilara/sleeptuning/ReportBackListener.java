package com.brilara.sleeptuning;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.handlers.ActionClickListener;
import app.report.CognitiveReportData;
import app.torvebex.ui.LabelPair;

import com.brilara.sleeptuning.cbti.CognitiveReportActivity;

/**
 * Receives the outcome of the cognitive analysis that DispatchRunnable (kind 11) runs off the UI
 * thread; both methods are called on the UI thread. A result fills the report's sections
 * (automatic thoughts, distortions with their evidence, core belief, reframed perspective, gentle
 * guidance) and adds the button that opens a prefilled thought record; a failure replaces the
 * loading text with the error message.
 */
public final class ReportBackListener {
    public final CognitiveReportActivity activity;
    /** The caller's code; CognitiveReportActivity passes 18. */
    public final int kind;

    public ReportBackListener(CognitiveReportActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    public final void onResult(CognitiveReportData data) {
        CognitiveReportActivity a = this.activity;
        // The screen may have been closed while the request was running.
        if (a.isFinishing() || a.isDestroyed()) {
            return;
        }
        a.loadingView.setVisibility(View.GONE);
        a.contentLayout.setVisibility(View.VISIBLE);

        // Sections in reading order: automatic thoughts, distortions with their evidence, core
        // belief, reframed perspective, gentle guidance.
        StringBuilder thoughts = new StringBuilder(a.getString(R.string.cognitive_report_section_thoughts));
        for (String thought : data.automaticThoughts) {
            thoughts.append("\n• ").append(thought);
        }
        a.scoreText.setText(thoughts.toString());

        StringBuilder distortions = new StringBuilder(a.getString(R.string.cognitive_report_section_distortions));
        if (data.distortions.isEmpty()) {
            distortions.append("\n").append(a.getString(R.string.cognitive_report_no_distortions));
        }
        for (LabelPair pair : data.distortions) {
            distortions.append("\n• ").append(pair.first);
            // Evidence is optional in the answer and defaults to "".
            if (pair.second != null && !pair.second.isEmpty()) {
                distortions.append(" — ").append(pair.second);
            }
        }
        a.summaryText.setText(distortions.toString());

        a.adviceText.setText(a.getString(R.string.cognitive_report_section_core_belief) + "\n" + data.coreBelief);

        a.strengthsLayout.removeAllViews();
        a.strengthsLayout.addView(sectionHeader(a.getString(R.string.cognitive_report_section_reframe)));
        a.strengthsLayout.addView(bodyText(data.reframedPerspective, "#CCCCCC"));

        a.weaknessesLayout.removeAllViews();
        a.weaknessesLayout.addView(sectionHeader(a.getString(R.string.cognitive_report_section_guidance)));
        a.weaknessesLayout.addView(bodyText(data.gentleGuidance, "#CCCCCC"));

        // Opcode 11 opens ThoughtRecordActivity prefilled from this report.
        TextView recordButton = new TextView(a);
        recordButton.setText(R.string.cognitive_report_write_record);
        recordButton.setTextColor(Color.parseColor("#03DAC5"));
        recordButton.setTextSize(15);
        recordButton.setGravity(Gravity.CENTER);
        recordButton.setPadding(a.dpToPx(16), a.dpToPx(14), a.dpToPx(16), a.dpToPx(14));
        recordButton.setOnClickListener(new ActionClickListener(11, a, data));
        a.contentLayout.addView(recordButton);
    }

    public final void onError(Exception e) {
        CognitiveReportActivity a = this.activity;
        if (a.isFinishing() || a.isDestroyed()) {
            return;
        }
        String message = a.getString(R.string.cognitive_report_failed, String.valueOf(e.getMessage()));
        a.loadingView.setVisibility(View.VISIBLE);
        if (a.loadingView instanceof TextView) {
            ((TextView) a.loadingView).setText(message);
        }
        a.contentLayout.setVisibility(View.GONE);
    }

    private TextView sectionHeader(String text) {
        TextView header = bodyText(text, "#FFFFFF");
        header.setTextSize(15);
        header.setTypeface(null, Typeface.BOLD);
        header.setPadding(0, activity.dpToPx(12), 0, activity.dpToPx(6));
        return header;
    }

    private TextView bodyText(String text, String color) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(Color.parseColor(color));
        view.setTextSize(13);
        view.setLineSpacing(activity.dpToPx(2), 1f);
        view.setPadding(0, activity.dpToPx(2), 0, activity.dpToPx(2));
        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return view;
    }
}
