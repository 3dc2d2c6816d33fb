/*
 * Produces a cognitive report from a list of response strings and an insomnia type taken from the
 * launching intent. onCreate binds the report views and, when at least four responses are present,
 * sets the title and passes the data to generateReport. That method hands the data to a
 * DeepSeekClient inside a DispatchRunnable with code 11 on a new thread, together with a
 * ReportBackListener holding this activity and code 18. The view fields are public, so code
 * holding the activity can reach them.
 */
package com.brilara.sleeptuning.cbti;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.background.DispatchRunnable;
import app.torvebex.ui.DeepSeekClient;

import com.brilara.sleeptuning.ActionClickListener;
import com.brilara.sleeptuning.BaseActivity;
import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.ReportBackListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a cognitive report from the user's responses and insomnia type.
 */
public class CognitiveReportActivity extends BaseActivity {

    /** Read by this screen's listeners; it carries no option (0). */
    public static final int DEFAULT_POSITION = 0;

    public TextView titleText, summaryText, adviceText, scoreText;
    public LinearLayout strengthsLayout, weaknessesLayout, contentLayout;
    public View loadingView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cognitive_report);

        findViewById(R.id.btn_back).setOnClickListener(new ActionClickListener(this, 20));

        loadingView = findViewById(R.id.loading_text);
        contentLayout = (LinearLayout) findViewById(R.id.report_content);
        titleText = (TextView) findViewById(R.id.report_title);
        summaryText = (TextView) findViewById(R.id.report_summary);
        adviceText = (TextView) findViewById(R.id.report_advice);
        scoreText = (TextView) findViewById(R.id.report_score);
        strengthsLayout = (LinearLayout) findViewById(R.id.strengths_layout);
        weaknessesLayout = (LinearLayout) findViewById(R.id.weaknesses_layout);

        // Load data from intent
        ArrayList<String> responses = getIntent().getStringArrayListExtra("responses");
        // May be null; it is passed on unchanged.
        String insomniaType = getIntent().getStringExtra("insomnia_type");

        // A missing list or one with fewer than four entries closes the screen before any report
        // work starts.
        if (responses == null || responses.size() < 4) {
            finish();
            return;
        }

        titleText.setText(R.string.cognitive_report);

        generateReport(responses, insomniaType);
    }

    private void generateReport(List<String> responses, String insomniaType) {
        DeepSeekClient client = new DeepSeekClient(this);

        ReportBackListener listener = new ReportBackListener(this,18);

        // Dispatch on background thread
        new Thread(new DispatchRunnable(client, responses, insomniaType, listener, 11)).start();
    }

    public final int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
}
