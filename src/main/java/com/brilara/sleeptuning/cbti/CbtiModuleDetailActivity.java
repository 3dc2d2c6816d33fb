/*
 * Shows one CBT-i module, passed in the launching intent as the serialized "module" extra, by
 * filling the detail layout's text views from its fields. The module's summary string picks which
 * follow-up screen the start button opens, and the action card is hidden when nothing matches. A
 * report card is then built in code and inserted directly after the action card in that card's
 * parent LinearLayout. The back buttons and the report card all get a ModuleDetailClickListener
 * holding this activity, told apart only by the integer code each one receives.
 */
package com.brilara.sleeptuning.cbti;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.torvebex.ui.CbtiModule;
import app.torvebex.ui.ModuleDetailClickListener;
import app.handlers.ActionClickListener;

import com.brilara.sleeptuning.BaseActivity;
import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.RelaxSleepActivity;

public class CbtiModuleDetailActivity extends BaseActivity {

    /** Read by this screen's listeners; it carries no option (0). */
    public static final int DEFAULT_POSITION = 0;

    /**
     * Assigned once in onCreate from the intent; when it would be null the activity finishes
     * before any view reads it.
     */
    public CbtiModule module;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cbti_module_detail);

        // The cast throws ClassCastException if the extra holds some other Serializable type; a
        // missing extra yields null, and the early return keeps every later line from
        // dereferencing it.
        module = (CbtiModule) getIntent().getSerializableExtra("module");
        if (module == null) { finish(); return; }

        // Codes 0, 1 and 2 go to the top back button, the bottom back button and the report card,
        // so the shared listener class can tell the three sources apart.
        findViewById(R.id.btn_back).setOnClickListener(new ModuleDetailClickListener(this, 0));

        ((TextView) findViewById(R.id.module_title)).setText(module.title);
        ((TextView) findViewById(R.id.module_badge))
                .setText(getString(R.string.module_badge_prefix, module.moduleId) + getString(module.locked ? R.string.module_badge_locked : R.string.module_badge_open));
        ((TextView) findViewById(R.id.duration_badge)).setText(module.subtitle);
        ((TextView) findViewById(R.id.meta_text)).setText(getString(R.string.module_approx_min_week, module.order));
        ((TextView) findViewById(R.id.locked_badge)).setVisibility(module.locked ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.full_description)).setText(module.description);
        ((TextView) findViewById(R.id.tip_content)).setText(module.tip);

        View actionCard = findViewById(R.id.action_card);
        TextView startBtn = (TextView) findViewById(R.id.btn_start_action);
        // Stays null for a null summary or any value not listed in the switch, and that is what
        // hides the action card further down.
        Intent nextIntent = null;
        if (module.summary != null) {
            // A switch on a String matches with equals, so only these exact, case-sensitive values
            // select a screen; for example "Quiz" would match nothing.
            switch (module.summary) {
                case "quiz":
                    nextIntent = new Intent(this, CbtiQuizActivity.class);
                    // The quiz screen picks its question set from "weekNumber", and it only has
                    // questions for 1, 3 and 6, which are the module ids marked "quiz" on the
                    // modules list.
                    nextIntent.putExtra("weekNumber", module.moduleId);
                    // Left out when null so the quiz screen falls back to its own title formatted
                    // with the week number.
                    if (module.extra != null) nextIntent.putExtra("quizTitle", module.extra);
                    break;
                case "hygiene_checklist":
                    nextIntent = new Intent(this, SleepHygieneActivity.class);
                    break;
                case "thought_record":
                    nextIntent = new Intent(this, ThoughtRecordActivity.class);
                    break;
                case "relaxation":
                    nextIntent = new Intent(this, RelaxSleepActivity.class);
                    break;
                case "projection_card":
                    nextIntent = new Intent(this, ProjectionCardActivity.class);
                    break;
            }
        }
        if (nextIntent != null) {
            actionCard.setVisibility(View.VISIBLE);
            final Intent finalNextIntent = nextIntent;
            // The prepared intent travels inside the listener together with code 9 rather than
            // being started here.
            startBtn.setOnClickListener(new ActionClickListener(9, this, finalNextIntent));
        } else {
            actionCard.setVisibility(View.GONE);
        }

        // Report card
        View actionCardView = findViewById(R.id.action_card);
        // The report card is added only when action_card's direct parent is a LinearLayout; under
        // any other container it is skipped without notice. It is added even when the action card
        // is GONE, so it still occupies that slot.
        View parent = (View) actionCardView.getParent();
        if (parent instanceof LinearLayout) {
            LinearLayout contentCard = (LinearLayout) parent;
            CardView reportCard = new CardView(this);
            reportCard.setCardBackgroundColor(Color.parseColor("#0A1A2E"));
            reportCard.setRadius(dpToPx(14));
            reportCard.setUseCompatPadding(true);
            // All sizes go through dpToPx, so at density 2.0 the 16dp side padding becomes 32px.
            reportCard.setContentPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14));
            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cardLp.setMargins(0, dpToPx(16), 0, dpToPx(8));
            reportCard.setLayoutParams(cardLp);

            LinearLayout reportInner = new LinearLayout(this);
            reportInner.setOrientation(LinearLayout.VERTICAL);
            reportInner.setGravity(Gravity.CENTER);

            TextView reportIcon = new TextView(this);
            reportIcon.setText("🧠");
            reportIcon.setTextSize(28);
            reportIcon.setGravity(Gravity.CENTER);
            reportInner.addView(reportIcon);

            TextView reportTitle = new TextView(this);
            reportTitle.setText(R.string.cognitive_report_card_title);
            reportTitle.setTextColor(Color.WHITE);
            reportTitle.setTextSize(14);
            reportTitle.setTypeface(null, android.graphics.Typeface.BOLD);
            reportTitle.setGravity(Gravity.CENTER);
            reportTitle.setPadding(0, dpToPx(6), 0, dpToPx(4));
            reportInner.addView(reportTitle);

            TextView reportSub = new TextView(this);
            reportSub.setText(R.string.cognitive_report_card_sub);
            reportSub.setTextColor(Color.parseColor("#808B96"));
            reportSub.setTextSize(11);
            reportSub.setGravity(Gravity.CENTER);
            reportSub.setLineSpacing(dpToPx(2), 1f);
            reportInner.addView(reportSub);

            reportCard.addView(reportInner);
            // Code 2 marks a tap on this card for the shared listener.
            reportCard.setOnClickListener(new ModuleDetailClickListener(this, 2));

            // Insert after action_card
            int actionIdx = contentCard.indexOfChild(actionCardView);
            // indexOfChild is valid here because contentCard is action_card's own parent, and
            // index + 1 places the report card immediately after it, ahead of whatever followed.
            contentCard.addView(reportCard, actionIdx + 1);
        }

        // Code 1 distinguishes this bottom button from the top back button.
        findViewById(R.id.btn_back_bottom).setOnClickListener(new ModuleDetailClickListener(this, 1));
    }

    /**
     * The int cast truncates rather than rounds, so 14dp at density 2.625 gives 36.75, which
     * becomes 36px.
     */
    public final int dpToPx(int dp) { return (int) (dp * getResources().getDisplayMetrics().density); }
}
