/*
 * Sets up the thought-record form when the screen is created. It binds four text inputs and two
 * seek bars with their value labels. It then uses intent extras to prefill the automatic thought,
 * choose hints for the evidence and reframe fields, and show a banner for where the user came
 * from. The two seek bars share one listener class told apart by index 0 and 1, and the back and
 * save buttons share another told apart the same way.
 */
package com.brilara.sleeptuning.cbti;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brilara.sleeptuning.BaseActivity;
import com.brilara.sleeptuning.R;

import app.torvebex.ui.ThoughtRecordClickListener;
import app.torvebex.ui.ThoughtRecordSeekListener;

/**
 * 인지 일기 (Thought Record)
 */
public class ThoughtRecordActivity extends BaseActivity {

    /** Read by this screen's listeners; it carries no option (0). */
    public static final int NO_FLAGS = 0;

    public EditText autoThoughtInput;
    public EditText evidenceForInput;
    public EditText evidenceAgainstInput;
    public EditText reframeInput;
    public SeekBar beliefSeekBar;
    public SeekBar moodSeekBar;
    public TextView beliefValueText;
    public TextView moodValueText;
    /**
     * The raw "source" extra, kept after onCreate; it is null when the launching intent carries
     * none.
     */
    public String source;

    @Override
    public final void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.thought_record_main);

        findViewById(R.id.btn_back).setOnClickListener(new ThoughtRecordClickListener(this, 0));

        // View 매핑
        autoThoughtInput = findViewById(R.id.autoThoughtInput);
        evidenceForInput = findViewById(R.id.evidenceForInput);
        evidenceAgainstInput = findViewById(R.id.evidenceAgainstInput);
        reframeInput = findViewById(R.id.reframeInput);
        beliefSeekBar = findViewById(R.id.beliefSeekBar);
        moodSeekBar = findViewById(R.id.moodSeekBar);
        beliefValueText = findViewById(R.id.beliefValueText);
        moodValueText = findViewById(R.id.moodValueText);

        // SeekBar 리스너
        beliefSeekBar.setOnSeekBarChangeListener(new ThoughtRecordSeekListener(this, 0));
        moodSeekBar.setOnSeekBarChangeListener(new ThoughtRecordSeekListener(this, 1));

        // Intent extras 수신
        Intent intent = getIntent();
        String prefillThought = intent.getStringExtra("autoThought");
        String distortionHints = intent.getStringExtra("distortionHints");
        String reframeHint = intent.getStringExtra("reframeHint");
        String evidenceForHint = intent.getStringExtra("evidenceForHint");
        String evidenceAgainstHint = intent.getStringExtra("evidenceAgainstHint");
        source = intent.getStringExtra("source");

        // 사전 채움
        if (prefillThought != null && !prefillThought.isEmpty()) {
            // Only the automatic thought becomes real text; every other extra sets a hint, which
            // leaves those fields empty for the user to fill.
            autoThoughtInput.setText(prefillThought);
        }

        // 힌트 적용
        if (evidenceForHint != null && !evidenceForHint.isEmpty()) {
            // Each evidence field follows the same precedence: a specific hint extra wins,
            // otherwise distortionHints is placed into a string template, and with neither the
            // hint from the layout stays.
            evidenceForInput.setHint(evidenceForHint);
        } else if (distortionHints != null && !distortionHints.isEmpty()) {
            evidenceForInput.setHint(getString(R.string.hint_search_evidence, distortionHints));
        }

        if (evidenceAgainstHint != null && !evidenceAgainstHint.isEmpty()) {
            evidenceAgainstInput.setHint(evidenceAgainstHint);
        } else if (distortionHints != null && !distortionHints.isEmpty()) {
            evidenceAgainstInput.setHint(getString(R.string.hint_see_counterevidence, distortionHints));
        }

        if (reframeHint != null && !reframeHint.isEmpty()) {
            reframeInput.setHint(reframeHint);
        }

        // 소스별 배너
        if ("cognitive_report".equals(source)) {
            // The source is matched exactly against "cognitive_report" but only by prefix for
            // "projection_card", so any suffix after that prefix still shows the mood-card banner.
            // Any other source leaves the banner as the layout has it, and a layout without the
            // banner view is skipped through the null check.
            TextView banner = findViewById(R.id.sourceBannerText);
            if (banner != null) {
                banner.setText(R.string.banner_cognition_report);
                banner.setVisibility(View.VISIBLE);
            }
        } else if (source != null && source.startsWith("projection_card")) {
            TextView banner = findViewById(R.id.sourceBannerText);
            if (banner != null) {
                banner.setText(R.string.banner_mood_card);
                banner.setVisibility(View.VISIBLE);
            }
        }

        // 저장 버튼
        findViewById(R.id.btnSaveAndNext).setOnClickListener(new ThoughtRecordClickListener(this, 1));
    }

}
