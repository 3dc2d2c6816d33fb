/*
 * Handles a successful task result in one of ten ways chosen by _mode, with target holding the
 * screen or object that receives the outcome. Most modes cast result to a Firestore
 * DocumentSnapshot or QuerySnapshot and read named fields. From those fields they either update
 * views of the target activity, show a dialog or toast, or store sleep averages in the
 * "aika_cbti_prefs" preferences. Modes 7 and 9 use the same efficiency thresholds and write the
 * same three keys. No mode keeps state between calls: each call depends only on result, target and
 * _mode.
 */
package com.brilara.sleeptuning;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import billing.BatchResultCallback;
import app.torvebex.ui.DiaryEntry;
import app.interventions.InterventionCache;
import app.task.TaskRunnable;
import util.ErrorLogger;
import com.brilara.sleeptuning.cbti.SleepDiaryHistoryActivity;
import com.brilara.sleeptuning.cbti.StimulusControlActivity;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.core.FirestoreClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/** 按 _mode 分派的多用途 OnSuccessListener */
public final class FirestoreSuccessListener implements OnSuccessListener {
    /**
     * Selects the handling branch. Values 0 to 8 have their own cases, and any other value runs
     * the stimulus-control branch.
     */
    public final int _mode;
    /**
     * Its runtime type must match the mode: ArticleActivity (0), MainActivity (2),
     * BatchResultCallback (3), UserManagementActivity (4), String (5), TaskCompletionSource (6),
     * Context (7), SleepDiaryHistoryActivity (8), StimulusControlActivity (other). A mismatched
     * pair fails with ClassCastException at the cast.
     */
    public final Object target;

    /**
     * Always sets mode 4, the avatar-sync toast. The String parameter is not read.
     */
    public FirestoreSuccessListener(UserManagementActivity target, String unused) { _mode = 4; this.target = target; }

    @Override
    public final void onSuccess(Object result) {
        switch (_mode) {
            case 0: {
                DocumentSnapshot doc = (DocumentSnapshot) result;
                // A missing document is skipped, so only an existing snapshot is read.
                if (doc.exists()) {
                    ErrorLogger.throwIfNotNull(doc.getData());
                    // The article reader shows the document's HTML "content".
                    WebView articleView = ((ArticleActivity) target).webView;
                    String html = doc.getString("content");
                    // The HTML is loaded with a null base URL and is skipped when the view or the
                    // field is absent.
                    if (articleView != null && html != null) articleView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                }
                break;
            }
            case 1: {
                QuerySnapshot qs = (QuerySnapshot) result;
                if (!qs.isEmpty()) {
                    ErrorLogger.throwIfNotNull(qs.getDocuments().get(0).toObject(AnalyticsLogger.class));
                }
                break;
            }
            case 2: {
                DocumentSnapshot doc = (DocumentSnapshot) result;
                MainActivity a = (MainActivity) target;
                if (doc.exists()) {
                    String latestVersion = doc.getString("latest_version");
                    // An equal version string skips the whole comparison, and no dialog is shown.
                    if (latestVersion != null && !latestVersion.equals("3.2.0")) {
                        try {
                            String[] remoteParts = latestVersion.split("\\.");
                            String[] localParts = "3.2.0".split("\\.");
                            boolean newer = false;
                            // Compares numeric parts left to right. "3.10.0" against "3.2.0" finds
                            // 10 > 2 and marks the remote version newer, while "3.1.9" stops at 1
                            // < 2 and returns without a dialog.
                            for (int i = 0; i < Math.min(remoteParts.length, localParts.length); i++) {
                                int r = Integer.parseInt(remoteParts[i].trim());
                                int lo = Integer.parseInt(localParts[i].trim());
                                if (r > lo) { newer = true; break; }
                                if (r < lo) return;
                            }
                            if (!newer && remoteParts.length <= localParts.length) break;
                        } catch (Exception e) {
                            break;
                        }
                        String notes = doc.getString("release_notes");
                        // A missing force_update field counts as false.
                        boolean forceUpdate = Boolean.TRUE.equals(doc.getBoolean("force_update"));
                        String body = (notes != null && !notes.isEmpty())
                                ? notes : a.getString(R.string.update_dialog_default_body);
                        AlertDialog.Builder builder = new AlertDialog.Builder(a)
                                .setTitle(String.format(a.getString(R.string.update_dialog_title), latestVersion))
                                .setMessage(body)
                                .setPositiveButton(R.string.update_dialog_download, new MainDialogClickListener(a, 0));
                        // 强制更新时不提供取消按钮
                        if (!forceUpdate) {
                            builder.setNegativeButton(R.string.cancel, null);
                        }
                        // A forced update has no cancel button and cannot be dismissed by back or
                        // an outside touch, so only the download button closes it.
                        builder.setCancelable(!forceUpdate).show();
                    }
                }
                break;
            }
            case 3: {
                DocumentSnapshot doc = (DocumentSnapshot) result;
                // A missing document or field leaves the SleepThresholds defaults in place. The
                // member price goes to lowThreshold and the VIP price to highThreshold.
                SleepThresholds pricing = new SleepThresholds();
                if (doc.exists()) {
                    Double memberPrice = doc.getDouble("member_monthly_price");
                    Double vipPrice = doc.getDouble("vip_monthly_price");
                    if (memberPrice != null) pricing.lowThreshold = memberPrice;
                    if (vipPrice != null) pricing.highThreshold = vipPrice;
                }
                ((SubscriptionActivity) ((BatchResultCallback) target).activity).pricing = pricing;
                ((SubscriptionActivity) ((BatchResultCallback) target).activity).runOnUiThread(new TaskRunnable((SubscriptionActivity) ((BatchResultCallback) target).activity, 23));
                // The pricing is assigned before TaskRunnable mode 23 is posted to the UI thread,
                // so that runnable sees the new object.
                break;
            }
            case 4: {
                UserManagementActivity a = (UserManagementActivity) target;
                Toast.makeText(a, R.string.avatar_sync_success, Toast.LENGTH_LONG).show();
                break;
            }
            case 5: {
                String uid = (String) target;
                uid.substring(0, 8);
                break;
            }
            case 6: {
                FirestoreClient.d((TaskCompletionSource) target, (Map) result);
                break;
            }
            case 7: {
                QuerySnapshot qs = (QuerySnapshot) result;
                // Fewer than five documents write nothing, so earlier stored values stay.
                if (qs.size() >= 5) {
                    float totalTst = 0;
                    float totalSe = 0;
                    int validCount = 0;
                    Iterator deviceIterator = qs.iterator();
                    while (deviceIterator.hasNext()) {
                        DocumentSnapshot nightDoc;
                        Long tst = (nightDoc = (DocumentSnapshot)deviceIterator.next()).getLong("totalSleepTimeMin");
                        Long tib = nightDoc.getLong("timeInBedMin");
                        Long se = nightDoc.getLong("sleepEfficiency");
                        // A night counts when both durations exist. A missing sleepEfficiency adds
                        // 0 but still raises the count, which lowers the average.
                        if (tst != null && tib != null) {
                            ++validCount;
                            totalTst += tst;
                            totalSe += (se != null ? se : 0L);
                        }
                    }
                    if (validCount > 0) {
                        float avgSe = totalSe / validCount;
                        float avgTst = totalTst / validCount;
                        // At 90 or above the direction is expand, below 85 shrink, and otherwise
                        // maintain. For example, SE 92, 88, 80, 86 and 84 average 86, which gives
                        // "maintain".
                        String direction = avgSe >= 90.0f ? "expand" : (avgSe < 85.0f ? "shrink" : "maintain");
                        ((Context)target).getSharedPreferences("aika_cbti_prefs", Context.MODE_PRIVATE)
                                .edit().putFloat("srt_avg_se", avgSe).putFloat("srt_avg_tst", avgTst).putString("srt_direction", direction).commit();
                    }
                }
                break;
            }
            case 8: {
                QuerySnapshot qs = (QuerySnapshot) result;
                SleepDiaryHistoryActivity a = (SleepDiaryHistoryActivity) target;
                ArrayList<DiaryEntry> list = new ArrayList<>();
                for (DocumentSnapshot doc : qs) {
                    DiaryEntry e = doc.toObject(DiaryEntry.class);
                    // Documents that cannot be mapped to DiaryEntry are dropped and count toward
                    // neither the list nor list.size().
                    if (e != null) list.add(e);
                }
                if (list.isEmpty()) { a.showEmptyState(); }
                else {
                    // Both containers are cleared first, so a repeated callback does not duplicate
                    // rows or bars.
                    a.listContainer.removeAllViews();
                    a.summaryContainer.removeAllViews();
                    float seSum = 0f, asleepSum = 0f;
                    int validDays = 0;
                    for (DiaryEntry e : list) {
                        int se = e.efficiencyPercent();
                        // Only entries with a positive efficiency enter the averages. validDays
                        // can therefore be smaller than list.size(), which the subtitle reports as
                        // two numbers.
                        if (se > 0) { seSum += se; asleepSum += e.asleepMinutes(); validDays++; }
                    }
                    float avgSe = validDays > 0 ? seSum / validDays : 0f;
                    float avgAsleep = validDays > 0 ? asleepSum / validDays : 0f;
                    int avgAsleepMin = Math.round(avgAsleep);
                    a.latestScoreText.setText(Math.round(avgSe) + "%");
                    // The average is rounded to whole minutes and then split, so 437 minutes shows
                    // as 7 h 17 min.
                    a.summaryText.setText(a.getString(R.string.diary_avg_asleep, avgAsleepMin / 60, avgAsleepMin % 60));
                    a.subtitleText.setText(a.getString(R.string.diary_summary, validDays, list.size()));
                    // Walks the list from last to first, so bars and rows appear in the reverse of
                    // query order.
                    for (int i = list.size() - 1; i >= 0; i--) {
                        DiaryEntry e = list.get(i);
                        int se = e.efficiencyPercent();
                        // The height is 0.35 dp per efficiency point with a 6 dp floor: 85% gives
                        // 29 dp after truncation, and 0% gives 6 dp.
                        int barH = Math.max(6, (int)(se * 0.35f));
                        View bar = new View(a);
                        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(a.dpToPx(14), a.dpToPx(barH));
                        blp.setMargins(a.dpToPx(3), 0, a.dpToPx(3), 0);
                        bar.setLayoutParams(blp);
                        // Colour bands are 90 and above, 80 to 89, 70 to 79, and below 70. The
                        // same colour is reused for the SE tag in the row.
                        String barColor = se >= 90 ? "#03DAC5" : se >= 80 ? "#3A9BFF" : se >= 70 ? "#F0A500" : "#FF6B6B";
                        bar.setBackgroundColor(Color.parseColor(barColor));
                        a.summaryContainer.addView(bar);
                        LinearLayout row = new LinearLayout(a);
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        row.setGravity(Gravity.CENTER_VERTICAL);
                        row.setPadding(0, 12, 0, 12);
                        TextView date = new TextView(a);
                        date.setText(e.dateStr != null ? e.dateStr : "");
                        date.setTextColor(Color.parseColor("#808B96"));
                        date.setTextSize(12);
                        date.setMinWidth(a.dpToPx(80));
                        row.addView(date);
                        TextView times = new TextView(a);
                        times.setText(e.timeInBedText() + " → " + e.asleepText());
                        times.setTextColor(Color.parseColor("#CCCCCC"));
                        times.setTextSize(13);
                        times.setPadding(a.dpToPx(12), 0, a.dpToPx(12), 0);
                        row.addView(times);
                        TextView seTag = new TextView(a);
                        // A non-positive efficiency shows "--" rather than a number.
                        seTag.setText((se > 0 ? se + "%" : "--") + " SE");
                        seTag.setTextColor(Color.parseColor(barColor));
                        seTag.setTextSize(11);
                        seTag.setPadding(a.dpToPx(8), a.dpToPx(2), a.dpToPx(8), a.dpToPx(2));
                        row.addView(seTag);
                        TextView duration = new TextView(a);
                        duration.setText(a.getString(R.string.diary_time_in_bed, DiaryEntry.minutesBetween(e.bedTime, e.wakeTime)));
                        duration.setTextColor(Color.parseColor("#555E6B"));
                        duration.setTextSize(11);
                        duration.setPadding(a.dpToPx(8), 0, 0, 0);
                        row.addView(duration);
                        a.listContainer.addView(row);
                        View divider = new View(a);
                        divider.setBackgroundColor(Color.parseColor("#1A3A3A3A"));
                        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                        divider.setLayoutParams(dlp);
                        a.listContainer.addView(divider);
                    }
                }
                break;
            }
            default: { // case 9
                QuerySnapshot qs = (QuerySnapshot) result;
                StimulusControlActivity a = (StimulusControlActivity) target;
                // With fewer than five documents only a progress message is shown, and preferences
                // are untouched.
                if (qs.size() < 5) {
                    a.recommendationText.setText(R.string.stim_keep_going);
                    a.statsText.setText(a.getString(R.string.stim_need_data, qs.size()));
                } else {
                    float totalTst = 0, totalSe = 0;
                    int validNights = 0;
                    for (DocumentSnapshot doc : qs) {
                        Long tst = doc.getLong("totalSleepTimeMin");
                        Long total = doc.getLong("timeInBedMin");
                        Long se = doc.getLong("sleepEfficiency");
                        // A night is valid only with both durations present and a positive sleep
                        // time. Unlike mode 7, a missing sleepEfficiency is derived as tst * 100 /
                        // timeInBed, so 420 of 480 minutes gives 87.5.
                        if (tst != null && total != null && tst > 0) {
                            validNights++;
                            totalTst += tst;
                            totalSe += (se != null) ? se : (total > 0 ? tst * 100.0 / total : 0);
                        }
                    }
                    // Five documents can still yield fewer than five valid nights. In that case
                    // nothing is stored and the valid count is shown.
                    if (validNights < 5) {
                        a.recommendationText.setText(R.string.stim_keep_going_more);
                        a.statsText.setText(a.getString(R.string.stim_need_valid_data, validNights));
                    } else {
                        float avgSe = totalSe / validNights;
                        float avgTst = totalTst / validNights;
                        String direction = avgSe >= 90 ? "expand" : (avgSe < 85 ? "shrink" : "maintain");
                        SharedPreferences prefs = a.getSharedPreferences("aika_cbti_prefs", Context.MODE_PRIVATE);
                        prefs.edit().putFloat("srt_avg_se", avgSe).putFloat("srt_avg_tst", avgTst).putString("srt_direction", direction).commit();
                        // The sleep window in minutes has a floor of 300, so an average of 280
                        // shows as 5 h 0 min.
                        int bedtime = Math.max(300, (int)avgTst);
                        // The wake time falls back to "07:00" when none is saved. The string from
                        // bedtimeFor is shown before the arrow.
                        String waketime = prefs.getString("fixed_wake_time", "07:00");
                        String bedStr = InterventionCache.bedtimeFor(bedtime, waketime);
                        String dirStr;
                        if (direction.equals("expand")) dirStr = a.getString(R.string.stim_dir_expand);
                        else if (direction.equals("shrink")) dirStr = a.getString(R.string.stim_dir_shrink);
                        else dirStr = a.getString(R.string.stim_dir_maintain);
                        a.recommendationText.setText(bedStr + " → " + waketime + " " + dirStr);
                        a.statsText.setText(a.getString(R.string.stim_current_avg, bedtime / 60, bedtime % 60, validNights, Math.round(avgSe), Math.round(avgTst)));
                    }
                }
                break;
            }
        }
    }

    /**
     * The general constructor. The caller must supply a target whose type matches the mode, as
     * listed on the target field.
     */
    public FirestoreSuccessListener(Object target, int mode) { _mode = mode; this.target = target; }
}
