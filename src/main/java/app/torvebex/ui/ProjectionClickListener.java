/*
 * Click handler for the projection card session, chosen by action. Action 0 closes the screen and
 * 1 starts the session. Action 2 accepts an answer for an early round and moves the stage on.
 * Action 3 accepts the last answer, writes a thought record for a signed-in user, remembers the
 * card locally and opens the report screen. Any other value starts the current card from stage 0.
 * The activity's selectedItems list keeps the answers in round order.
 */
package app.torvebex.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Toast;

import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.SleepUtils;
import com.brilara.sleeptuning.cbti.CognitiveReportActivity;
import com.brilara.sleeptuning.cbti.ProjectionCardActivity;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import app.compat.ViewStringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ProjectionClickListener implements View.OnClickListener {

    public final ProjectionCardActivity card;
    public final int action;

    public ProjectionClickListener(ProjectionCardActivity activity, int action) {
        this.action = action;
        this.card = activity;
    }

    @Override
    public final void onClick(View view) {
        ProjectionCardActivity activity = this.card;
        switch (this.action) {
            case 0:
                activity.finish();
                return;
            case 1:
                int i2 = ProjectionCardActivity.INITIAL_STAGE;
                activity.startSession();
                return;
            case 2:
                String trim = ViewStringUtils.getTrimmedText(activity.answerInput);
                // Empty or blank input is refused with a toast, and nothing is recorded.
                if (trim.isEmpty()) {
                    Toast.makeText(activity, R.string.cbti_projection_round1_error, Toast.LENGTH_SHORT).show();
                } else {
                    activity.selectedItems.add(trim);
                    int size = activity.selectedItems.size();
                    // optionViewOne lights on start, so each answer lights the next view: the
                    // first answer lights optionViewTwo and the third lights optionViewFour. A
                    // fourth or later answer lights nothing new.
                    if (size == 1) {
                        activity.optionViewTwo.setBackgroundColor(Color.parseColor("#03DAC5"));
                    } else if (size == 2) {
                        activity.optionViewThree.setBackgroundColor(Color.parseColor("#03DAC5"));
                    } else if (size == 3) {
                        activity.optionViewFour.setBackgroundColor(Color.parseColor("#03DAC5"));
                    }
                    // The stage is capped at 3, so further answers keep the screen on stage 3.
                    activity.showStageContent(Math.min(size, 3));
                }
                return;
            case 3:
                String trim2 = ViewStringUtils.getTrimmedText(activity.answerInput);
                if (trim2.isEmpty()) {
                    Toast.makeText(activity, R.string.cbti_projection_round_hint, Toast.LENGTH_SHORT).show();
                } else {
                    activity.selectedItems.add(trim2);
                    String uid = FirebaseAuth.getInstance().getUid();
                    if (uid != null) {
                        // Answers are read by position. With four answers a, b, c, d, the
                        // automatic thought is c and the balanced thought is d. A missing position
                        // becomes an empty string.
                        String autoThought = activity.selectedItems.size() >= 3 ? activity.selectedItems.get(2) : "";
                        String balancedThought = activity.selectedItems.size() >= 4 ? activity.selectedItems.get(3) : "";
                        // ProgressLoadListener counts records whose source starts with
                        // projection_card, so this prefix feeds the projection count shown there.
                        String sourceId = "projection_card_" + activity.cardTexts.id;
                        Timestamp recordedAt = Timestamp.now();
                        String dateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
                        // The same id names the document and fills its id field. The millisecond
                        // suffix keeps repeated sessions on one card apart.
                        String recordId = "proj_" + activity.cardTexts.id + "_" + System.currentTimeMillis();
                        java.util.Map<String, Object> recordData = new java.util.HashMap<String, Object>();
                        recordData.put("id", recordId);
                        recordData.put("autoThought", autoThought);
                        recordData.put("balancedThought", balancedThought);
                        recordData.put("source", sourceId);
                        recordData.put("projectionCardId", activity.cardTexts.id);
                        recordData.put("dateStr", dateStr);
                        // Both distress values are fixed numbers and are not read from the screen.
                        recordData.put("distressBefore", 7);
                        recordData.put("distressAfter", 4);
                        recordData.put("recordedAt", recordedAt);
                        recordData.put("cardTitle", activity.cardTexts.title);
                        // Stage 0 leaves the type empty. Any other stage is mapped to a string
                        // resource through SleepUtils.levelToResId.
                        recordData.put("insomniaType", activity.stage != 0 ? activity.getString(SleepUtils.levelToResId(activity.stage)) : "");
                        recordData.put("responseRound1", activity.selectedItems.size() >= 1 ? activity.selectedItems.get(0) : "");
                        recordData.put("responseRound2", activity.selectedItems.size() >= 2 ? activity.selectedItems.get(1) : "");
                        recordData.put("responseRound3", autoThought);
                        recordData.put("responseRound4", balancedThought);
                        recordData.put("evidenceFor", autoThought);
                        recordData.put("evidenceAgainst", "");
                        // No completion listener is attached, so the screen moves on without
                        // waiting for the write.
                        FirebaseFirestore.getInstance().collection("users").document(uid).collection("thought_records").document(recordId).set(recordData);
                    }
                    // These values are stored even when the user is signed out. commit writes them
                    // before the report screen opens.
                    activity.getSharedPreferences("aika_cbti_prefs", Context.MODE_PRIVATE).edit().putLong("last_projection_ts", System.currentTimeMillis()).putString("last_card_title", activity.cardTexts.title).commit();
                    Intent intent = new Intent(activity, CognitiveReportActivity.class);
                    intent.putExtra("insomnia_type", activity.stage != 0 ? activity.getString(SleepUtils.levelToResId(activity.stage)) : "");
                    // The answers are copied into a new ArrayList for the report intent.
                    intent.putStringArrayListExtra("responses", new java.util.ArrayList<String>(activity.selectedItems));
                    activity.startActivity(intent);
                    // The card screen is finished, so going back from the report does not return
                    // to it.
                    activity.finish();
                }
                return;
            default:
                int i3 = ProjectionCardActivity.INITIAL_STAGE;
                // removeCallbacks drops any queued pending task so that it cannot run once the
                // card is shown. A null task means nothing is queued.
                activity.running = false;
                Runnable runnable = activity.pendingTask;
                if (runnable != null) {
                    activity.handler.removeCallbacks(runnable);
                }
                // currentIndex must be a valid index into cards.
                activity.cardTexts = activity.cards.get(activity.currentIndex);
                activity.startView.setVisibility(View.GONE);
                activity.continueButton.setVisibility(View.VISIBLE);
                activity.progressView.setVisibility(View.VISIBLE);
                activity.skipView.setVisibility(View.VISIBLE);
                activity.backView.setVisibility(View.VISIBLE);
                activity.cardView.setImageResName(activity.cardTexts.imageRes);
                // The four option views are reset so that only the first is lit, which matches
                // having no answers yet.
                activity.optionViewOne.setBackgroundColor(Color.parseColor("#03DAC5"));
                activity.optionViewTwo.setBackgroundColor(Color.parseColor("#333333"));
                activity.optionViewThree.setBackgroundColor(Color.parseColor("#333333"));
                activity.optionViewFour.setBackgroundColor(Color.parseColor("#333333"));
                activity.showStageContent(0);
        }
    }
}
