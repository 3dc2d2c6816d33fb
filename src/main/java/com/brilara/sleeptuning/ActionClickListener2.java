/*
 * Handles clicks for five different screens, with kind choosing the branch and four untyped slots
 * holding the views, activities or data that branch casts back. Kind 0 adds typed text as a user
 * bubble plus a placeholder reply bubble and queues a task that receives the placeholder. Kind 1
 * checks two device fields and starts binding. Kind 2 asks before deleting an archived report
 * file. Kind 3 packs a sleep report into JSON and hands it to a new thread. Any other kind flips a
 * toggle. The two constructors take the middle arguments in different orders, so callers must fill
 * the slot each branch reads.
 */
package com.brilara.sleeptuning;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import app.background.DispatchRunnable;
import app.billing.AlertDialogBuilder;
import app.handlers.SwitchRunnable;
import app.handlers.ProfileDialogListener;
import app.handlers.ReportTask;
import app.handlers.SleepReport;
import app.task.TaskRunnable;
import util.ErrorLogger;

import java.io.File;
import java.util.HashMap;

import okhttp3.MediaType;

import org.json.JSONObject;

public final class ActionClickListener2 implements View.OnClickListener {
    /**
     * Selects the branch in onClick: 0, 1, 2 and 3 have their own cases, and every other value
     * takes the toggle branch.
     */
    public final int kind;
    /**
     * Activity or fragment the branch acts on; each case casts it to the type it expects, so
     * pairing it with the wrong kind throws ClassCastException.
     */
    public final Object target;
    public final Object extra;
    public final Object view;
    public final Object container;

    /**
     * Takes extra before view; the second constructor takes view before extra, so the same
     * argument list fills different slots depending on which one is called.
     */
    public ActionClickListener2(Object target, Object extra, TextView view, Object container, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
        this.view = view;
        this.container = container;
    }

    @Override
    public final void onClick(View view) {
        Object container = this.container;
        Object viewRef = this.view;
        Object extraRef = this.extra;
        Object targetRef = this.target;
        switch (this.kind) {
            case 0:
                {
                    EditText text = (EditText) viewRef;
                    String message = ErrorLogger.getTrimmedText(text);
                    // Only a non-empty result from getTrimmedText goes on; otherwise the click
                    // does nothing and the field keeps its text.
                    if (!message.isEmpty()) {
                        // The field is cleared first, so a second tap reads an empty string and
                        // returns without adding another pair of bubbles.
                        text.setText("");
                        LinearLayout layout = (LinearLayout) extraRef;
                        Activity activity = (Activity) targetRef;
                        UiHelpers.addChipView(activity, layout, true, message);
                        // The placeholder view returned here is passed to the background task
                        // below, which is this code's only later handle on it.
                        TextView replyView = UiHelpers.addChipView(activity, layout, false, "…");
                        View scrollView = (ScrollView) container;
                        // The scroll task is posted to the scroll view's queue rather than run
                        // now, so it runs only after this click handler returns.
                        scrollView.post(new TaskRunnable(scrollView, 12));
                        DispatchRunnable task = new DispatchRunnable(message, activity, replyView, scrollView, 1);
                        // backgroundExecutor has one worker thread, so messages sent in quick
                        // succession are processed one after another in send order.
                        UiHelpers.backgroundExecutor.execute(task);
                    }
                    return;
                }
            case 1:
                {
                    MediaType jsonMediaType = DeviceManagementActivity.JSON_MEDIA_TYPE;
                    DeviceManagementActivity activity = (DeviceManagementActivity) targetRef;
                    activity.getClass();
                    String firstValue = ErrorLogger.getTrimmedText((EditText) viewRef);
                    String secondValue = ErrorLogger.getTrimmedText((EditText) extraRef);
                    // Both fields must be non-empty; if either is blank, only a toast is shown and
                    // the button keeps its state and label.
                    if (!firstValue.isEmpty() && !secondValue.isEmpty()) {
                        TextView button = (TextView) container;
                        // The button is disabled and relabelled before the sign-in check, so a
                        // second tap cannot start another attempt; both paths below receive the
                        // button.
                        button.setEnabled(false);
                        button.setText(R.string.device_binding);
                        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                        if (currentUser == null) {
                            // With no signed-in user, a SwitchRunnable built with code 10, the
                            // activity and the button is run on the UI thread, and no ReportTask
                            // is created.
                            activity.runOnUiThread(new SwitchRunnable(10, activity, button));
                        } else {
                            ReportTask reportTask = new ReportTask(activity, currentUser, firstValue, secondValue, button, 1);
                            // The task gets the signed-in user and both field values and is
                            // submitted to the activity's own executor.
                            activity.executor.submit(reportTask);
                        }
                    } else {
                        Toast.makeText(activity, R.string.device_fields_required, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            case 2:
                {
                    int defaultValue = ReportArchiveActivity.DEFAULT_VALUE;
                    ReportArchiveActivity activity = (ReportArchiveActivity) targetRef;
                    activity.getClass();
                    AlertDialogBuilder dialog = new AlertDialogBuilder(activity);
                    dialog.setMessageRes(R.string.report_archive_delete_message);
                    dialog.setTitleRes(R.string.report_archive_delete_title);
                    // Deletion is wired to the negative button and cancel to the positive one; the
                    // listener gets the report file plus two layouts, with container passed before
                    // extra.
                    dialog.setNegativeButton(R.string.report_delete_confirm, new ProfileDialogListener(activity, (File) viewRef, (LinearLayout) container, (LinearLayout) extraRef));
                    dialog.setPositiveButton(R.string.cancel_button, null);
                    dialog.show2();
                    return;
                }
            case 3:
                {
                    SleepResultFragment fragment = (SleepResultFragment) targetRef;
                    fragment.getClass();
                    String comment = ErrorLogger.getTrimmedText((EditText) viewRef);
                    // includeFull is element 0 of a one-element boolean array, the same kind of
                    // holder the toggle branch flips in place.
                    boolean includeFull = ((boolean[]) extraRef)[0];
                    FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                    Integer integer = 0;
                    // Sharing requires a signed-in user; otherwise only a toast appears and the
                    // button is left enabled.
                    if (currentUser == null) {
                        Toast.makeText(fragment.getContext(), R.string.share_sign_in_required, Toast.LENGTH_SHORT).show();
                    } else {
                        TextView shareButton = (TextView) container;
                        // The button stays disabled while the share is in progress; the catch
                        // block below re-enables it if the JSON cannot be built.
                        shareButton.setEnabled(false);
                        shareButton.setText(R.string.sharing);
                        UserManager userManager = UserManager.getInstance(fragment.requireContext());
                        String displayName = userManager.getNickname();
                        String accountId = userManager.getUserId();
                        SleepReport report = fragment.session;
                        HashMap stageDurations = report.stageDurations;
                        // Missing stage keys count as 0 through the shared Integer default; stored
                        // values must be Integers, or the casts throw.
                        int deep = (Integer) stageDurations.getOrDefault("Deep", integer);
                        int total = ((Integer) stageDurations.getOrDefault("Light", integer)).intValue() + deep
                                + ((Integer) stageDurations.getOrDefault("REM", integer)).intValue();
                        // Deep share of Deep + Light + REM, rounded: Deep 90, Light 200 and REM 70
                        // give a total of 360 and round(9000 / 360) = 25. Other stage keys are not
                        // counted, and a zero total yields 0 instead of dividing by zero.
                        int pct = total > 0 ? (int) Math.round(deep * 100.0 / total) : 0;
                        int monthlyAvg = fragment.weeklyAverageScore();
                        // The delta is computed only when an average exists: a score of 82 against
                        // an average of 75 gives 7, while an average of 0 or less gives 0.
                        int delta = monthlyAvg > 0 ? report.totalScore - monthlyAvg : 0;
                        try {
                            JSONObject json = new JSONObject();
                            String mood = fragment.selectedMood;
                            // Null string fields are sent as empty strings, except displayName and
                            // stagingSource, which get their own fallbacks below.
                            json.put("tag", mood == null ? "" : mood);
                            json.put("comment", comment);
                            json.put("monthlyAvgScore", monthlyAvg);
                            json.put("deltaFromAvg", delta);
                            json.put("deepMin", deep);
                            json.put("deepPct", pct);
                            json.put("displayName", displayName == null ? fragment.getString(R.string.default_display_name) : displayName);
                            json.put("aikaId", accountId == null ? "" : accountId);
                            String reportId = report.date;
                            json.put("date", reportId == null ? "" : reportId);
                            json.put("score", report.totalScore);
                            String sleepDuration = report.sleepDuration;
                            json.put("sleepDuration", sleepDuration == null ? "" : sleepDuration);
                            json.put("sleepLatencyMin", report.sleepLatencyMin);
                            json.put("stageMinutes", SleepResultFragment.mapToJson(stageDurations));
                            json.put("includeFullReport", includeFull);
                            // The detailed fields are added only when the full-report flag is set;
                            // the summary fields above are sent either way, and includeFullReport
                            // records which form this is.
                            if (includeFull) {
                                String startTime = report.startTime;
                                json.put("startTime", startTime == null ? "" : startTime);
                                String endTime = report.endTime;
                                json.put("endTime", endTime == null ? "" : endTime);
                                String advice = report.aiSummary;
                                json.put("aiSummary", advice == null ? "" : advice);
                                json.put("sleepEfficiencyPct", report.sleepEfficiencyPct);
                                json.put("ageYears", report.ageYears);
                                String gender = report.gender;
                                json.put("gender", gender == null ? "" : gender);
                                json.put("turnoverCount", report.turnoverCount);
                                json.put("arousalCount", report.arousalCount);
                                json.put("microArousalCount", report.microArousalCount);
                                json.put("arousalTotalMinutes", report.arousalTotalMinutes);
                                json.put("snoreMaxDb", report.snoreMaxDb);
                                json.put("snoreAvgDb", report.snoreAvgDb);
                                json.put("snoreDurationMin", report.snoreDurationMin);
                                json.put("snoreFreqPerHour", report.snoreFreqPerHour);
                                json.put("ahiIndex", report.ahiIndex);
                                String apneaSeverity = report.apneaSeverity;
                                json.put("apneaSeverity", apneaSeverity == null ? "" : apneaSeverity);
                                json.put("apneaTotalMin", report.apneaTotalMin);
                                String stagingSource = report.stagingSource;
                                json.put("stagingSource", stagingSource == null ? "UNKNOWN" : stagingSource);
                                String clasProductId = report.clasProductId;
                                json.put("clasProductId", clasProductId == null ? "" : clasProductId);
                                json.put("isEegBreathing", report.isEegBreathing);
                                json.put("breathingRateAvg", report.breathingRateAvg);
                                json.put("isMicSnore", report.isMicSnore);
                                json.put("hypnogramTimeline", SleepResultFragment.integersToJson(report.hypnogramTimeline));
                                json.put("postureTimeline", SleepResultFragment.integersToJson(report.postureTimeline));
                                json.put("snoreTimelineDb", SleepResultFragment.integersToJson(report.snoreTimelineDb));
                                json.put("clasEvents", SleepResultFragment.samplesToJson(report.clasEvents));
                                json.put("postureRatios", SleepResultFragment.mapToJson(report.positionDurations));
                                json.put("snoreLoudnessDist", SleepResultFragment.mapToJson(report.noiseLevels));
                                json.put("apneaDistribution", SleepResultFragment.mapToJson(report.snoreSeverity));
                            }
                            // The JSON is built on the calling thread and only the send runs on a
                            // new thread; the button is left disabled here and is handed to that
                            // task.
                            new Thread(new DispatchRunnable(fragment, currentUser, json, shareButton, 7)).start();
                        } catch (Exception e) {
                            Log.w("App_ShareReport", "JSON build failed: " + e.getMessage());
                            shareButton.setEnabled(true);
                            shareButton.setText(R.string.share_to_community);
                        }
                    }
                    return;
                }
            default:
                {
                    SleepResultFragment fragment = (SleepResultFragment) targetRef;
                    fragment.getClass();
                    boolean[] checked = (boolean[]) extraRef;
                    // wasChecked is the state before the click; the array is flipped in place, so
                    // any other holder of the same array sees the new state.
                    boolean wasChecked = checked[0];
                    checked[0] = !wasChecked;
                    TextView toggleView = (TextView) viewRef;
                    GradientDrawable drawable = (GradientDrawable) container;
                    // Turning on shows a check mark in teal with a faint teal fill (alpha 30);
                    // turning off shows a cross with a near-transparent white fill and a dim
                    // grey-blue stroke.
                    if (!wasChecked) {
                        toggleView.setText("✓");
                        drawable.setColor(Color.argb(30, 3, 218, 197));
                        drawable.setStroke(fragment.dp(1), Color.parseColor("#03DAC5"));
                        toggleView.setTextColor(Color.parseColor("#03DAC5"));
                    } else {
                        toggleView.setText("✗");
                        drawable.setColor(Color.argb(10, 255, 255, 255));
                        drawable.setStroke(fragment.dp(1), Color.argb(50, 120, 140, 160));
                        toggleView.setTextColor(Color.argb(80, 160, 185, 205));
                    }
                    // The same drawable that was just changed is set again as the background, so
                    // the view shows its new color and stroke.
                    toggleView.setBackground(drawable);
                    return;
                }
        }
    }

    /**
     * Takes view before extra, the reverse of the first constructor; here container must be a
     * View, while the first constructor accepts any Object for it.
     */
    public ActionClickListener2(Object target, Object view, Object extra, View container, int kind) {
        this.kind = kind;
        this.target = target;
        this.view = view;
        this.extra = extra;
        this.container = container;
    }
}
