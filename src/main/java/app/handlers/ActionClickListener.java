/*
 * Routes a view click to one of thirteen branches chosen by the opcode: values 0 to 11 have their
 * own cases and any other value shows the sleep hygiene dialog. a0 is normally the owning activity
 * or adapter and a1 the item clicked, and each case casts both to the types it expects. Most
 * branches open another screen with the item passed as Intent extras, often a report JSON path
 * under "archive_json_path". Others queue background work, forward to a callback or show a dialog.
 * The profile branch may first write a temporary report JSON through buildTempReportJson. Because
 * the opcode and arguments are fixed at construction, a mismatched pair only fails at click time
 * with a ClassCastException.
 */
package app.handlers;

import app.billing.AlertDialogBuilder;


import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brilara.sleeptuning.DatedFile;
import com.brilara.sleeptuning.ProductItem;
import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.ReportAdapter;
import com.brilara.sleeptuning.ReportArchiveActivity;
import com.brilara.sleeptuning.ReportCenterActivity;
import com.brilara.sleeptuning.ResultCallback;
import com.brilara.sleeptuning.SleepProfileActivity;
import com.brilara.sleeptuning.StatusFeedActivity;
import com.brilara.sleeptuning.StatusFeedTask;
import com.brilara.sleeptuning.SupportActivity;
import com.brilara.sleeptuning.cbti.CbtiModuleDetailActivity;
import com.brilara.sleeptuning.cbti.CbtiModulesActivity;
import com.brilara.sleeptuning.cbti.CognitiveReportActivity;
import com.brilara.sleeptuning.cbti.SleepHygieneActivity;
import com.brilara.sleeptuning.cbti.ThoughtRecordActivity;
import com.brilara.sleeptuning.report.SleepReportActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.android.material.snackbar.Snackbar;

import app.torvebex.ui.CbtiModule;
import app.torvebex.ui.HygieneItem;
import app.torvebex.ui.LabelPair;
import app.report.CognitiveReportData;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

import app.compat.ViewStringUtils;

/**
 * View click listener; {@link #opcode} selects the action run with the captured arguments.
 */
public final class ActionClickListener implements View.OnClickListener {
    /**
     * Chosen branch. Values 0 to 11 have dedicated cases and every other value falls to the
     * hygiene dialog.
     */
    public final int opcode;
    /**
     * First captured argument, the host of the action. For example, it is a SleepReportActivity
     * for opcode 0 and a Snackbar for opcode 8.
     */
    public final Object a0;
    /**
     * Second captured argument, the item the click acts on. Opcode 1 passes it to the callback as
     * a ProductItem even when it is null.
     */
    public final Object a1;

    public ActionClickListener(int opcode, Object a0, Object a1) {
        this.opcode = opcode; this.a0 = a0; this.a1 = a1;
    }

    @Override
    public final void onClick(View view) {
        switch (opcode) {
            case 0: {
                SleepReportActivity v = (SleepReportActivity) a0;
                SleepReport report = (SleepReport) a1;
                // Loading runs on the activity's executor, not the UI thread, with ReportLoadTask
                // receiving the report and mode 0.
                v.executor.execute(new ReportLoadTask(v,report,0));
                return;
            }
            case 1: {
                ResultCallback cb = (ResultCallback) a0;
                // A null callback turns the click into a no-op.
                if (cb != null) cb.onFinished((ProductItem) a1);
                return;
            }
            case 2: {
                ReportArchiveActivity v = (ReportArchiveActivity) a0;
                Intent ri = new Intent(v, SleepReportActivity.class);
                ri.putExtra("archive_json_path", ((File) a1).getAbsolutePath());
                v.startActivity(ri);
                return;
            }
            case 3: {
                ReportAdapter v = (ReportAdapter) a0;
                DatedFile df = (DatedFile) a1;
                // Only labelled entries can be fetched, so an unlabelled entry always goes
                // straight to the delete confirmation.
                boolean hasLabel =df.label !=null;
                File f =df.file;
                ReportCenterActivity activity =v.reportActivity;
                // a labelled entry whose local file is missing or too small is fetched first
                if (hasLabel && (!f.exists() || f.length()< 1024)) {
                    Toast.makeText(activity,R.string.please_wait,Toast.LENGTH_SHORT).show();
                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                    // Without a signed-in user the toast still shows but nothing is fetched.
                    // SleepTask runs on a plain new thread with mode 15.
                    if (user != null) new Thread(new SleepTask(activity, user, df,15)).start();
                } else {
                    // For example, a labelled file that exists and is 4096 bytes skips the fetch
                    // and reaches confirmDelete.
                    activity.confirmDelete(f);
                }
                return;
            }
            case 4: {
                SleepProfileActivity v = (SleepProfileActivity) a0;
                JSONObject item =(JSONObject)a1;
                // A missing flag counts as true, the same default buildTempReportJson uses.
                boolean indexed =item.optBoolean("includeFullReport",true);
                if (v.isOwnProfile && indexed) {
                    String date = item.optString("date", "");
                    if (!date.isEmpty()) {
                        // Every non-digit character is dropped, so only the date's digits go
                        // between the archive name prefix and ".json".
                        String digits =date.replaceAll("[^0-9]","");
                        File arch = new File(v.getExternalFilesDir(null), ViewStringUtils.concatTriple("reports/AikaSleep_",digits,".json"));
                        // A stored archive is preferred. If it is absent, or the profile is not
                        // the user's own, or the full report is excluded, control falls through to
                        // building a temporary JSON.
                        if (arch.exists()) {
                            Intent ri = new Intent(v, SleepReportActivity.class);
                            ri.putExtra("archive_json_path", arch.getAbsolutePath());
                            v.startActivity(ri);
                            return;
                        }
                    }
                }
                File tmp = buildTempReportJson(v, item);
                // A null result means the write failed and was already logged, so the click does
                // nothing.
                if (tmp != null) {
                    Intent ri = new Intent(v, SleepReportActivity.class);
                    ri.putExtra("archive_json_path", tmp.getAbsolutePath());
                    v.startActivity(ri);
                }
                return;
            }
            case 5: {
                StatusFeedActivity v = (StatusFeedActivity) a0;
                TextView heartBtn =(TextView) a1;
                // Disabling the button first blocks repeat taps during the 500 ms animation.
                // StatusFeedTask mode 0 runs only when the 16 dp slide and fade end.
                heartBtn.setEnabled(false);
                heartBtn.animate().translationY(v.dp(16)).alpha(0.4f).setDuration(500).withEndAction(new StatusFeedTask(v,0)).start();
                return;
            }
            case 6: {
                StatusFeedActivity v = (StatusFeedActivity) a0;
                Intent ri = new Intent(v, SleepProfileActivity.class);
                String targetUid =(String)a1;
                // With a null uid no extra is added, so the profile screen receives no target id.
                if (targetUid != null) ri.putExtra("profile_uid", targetUid);
                v.startActivity(ri);
                return;
            }
            case 7: {
                SupportActivity v = (SupportActivity) a0;
                EditText etMessage =(EditText) a1;
                String msg = etMessage.getText().toString().trim();
                // Whitespace-only input counts as empty and only shows the hint toast.
                if (msg.isEmpty()) { Toast.makeText(v, R.string.feedback_hint, Toast.LENGTH_SHORT).show(); return; }
                // ACTION_SENDTO with a mailto URI limits the chooser to email apps. If none can
                // handle it, the catch shows the address in a long toast.
                Intent email = new Intent(Intent.ACTION_SENDTO);
                email.setData(Uri.parse("mailto:hello@mail.example"));
                email.putExtra(Intent.EXTRA_SUBJECT, v.getString(R.string.feedback_subject));
                email.putExtra(Intent.EXTRA_TEXT, msg);
                try {
                    v.startActivity(Intent.createChooser(email, v.getString(R.string.support_title)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(v, v.getString(R.string.no_email_app, "hello@mail.example"), Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 8: {
                Snackbar bar = (Snackbar) a0;
                ((View.OnClickListener) a1).onClick(view);
                // A snackbar's action runs its listener, then closes the bar.
                bar.dismiss();
                return;
            }
            case 9: {
                CbtiModuleDetailActivity activity =(CbtiModuleDetailActivity)a0;
                // a1 must already be a fully built Intent. This case only launches it.
                activity.startActivity((Intent)a1);
                return;
            }
            case 10: {
                CbtiModulesActivity v = (CbtiModulesActivity) a0;
                Intent ri = new Intent(v,CbtiModuleDetailActivity.class);
                CbtiModule module =(CbtiModule)a1;
                // putExtra accepts the module only because CbtiModule is Serializable or
                // Parcelable.
                ri.putExtra("module",module);
                v.startActivity(ri);
                return;
            }
            case 11: {
                CognitiveReportActivity v = (CognitiveReportActivity) a0;
                Intent ri = new Intent(v,ThoughtRecordActivity.class);
                CognitiveReportData data =(CognitiveReportData)a1;
                ArrayList thoughts =(ArrayList) data.automaticThoughts;
                // Each thought becomes a bullet line, so two thoughts give "• A\n• B". With no
                // thoughts the autoThought extra is left out entirely.
                if (!thoughts.isEmpty()) {
                    StringBuilder at = new StringBuilder();
                    for (Object th : thoughts) {
                        if (at.length() >0) at.append("\n");
                        at.append("• ").append((String) th);
                    }
                    ri.putExtra("autoThought", at.toString());
                }
                ArrayList dist =(ArrayList) data.distortions;
                StringBuilder labels = new StringBuilder();
                StringBuilder contras = new StringBuilder();
                // Labels are joined with a full-width semicolon. A pair whose second part is null
                // or empty adds to labels but not to contras, so pairs (X, c) and (Y, "") give
                // labels "X；Y" and contras "c".
                for (Object e : dist) {
                    LabelPair pair =(LabelPair)e;
                    if (labels.length() >0) labels.append("；");
                    labels.append(pair.first);
                    String contra =pair.second;
                    if (contra != null && !contra.isEmpty()) {
                        if (contras.length() >0) contras.append("；");
                        contras.append(contra);
                    }
                }
                // Unlike autoThought, these hint extras are always set, possibly from empty joined
                // text.
                ri.putExtra("distortionHints", labels.toString());
                String forPrefix =v.getString(R.string.cbt_thoughts_contra_prefill,labels.toString());
                String elseprefix =v.getString(R.string.cbt_thoughts_else_prefill,contras.toString());
                ri.putExtra("evidenceForHint", forPrefix);
                ri.putExtra("evidenceAgainstHint", elseprefix);
                ri.putExtra("reframeHint", (String) data.reframedPerspective);
                ri.putExtra("coreBelief", (String) data.coreBelief);
                // Marks the thought record as opened from the cognitive report.
                ri.putExtra("source","cognitive_report");
                v.startActivity(ri);
                return;
            }
            default: {
                SleepHygieneActivity v =(SleepHygieneActivity)a0;
                AlertDialogBuilder builder = new AlertDialogBuilder(v);
                HygieneItem hygieneItem = (HygieneItem)a1;
                // Title and message are set on the builder's host, cast to AlertDialogParams,
                // rather than through setter calls.
                alert.AlertDialogParams params = (alert.AlertDialogParams) builder.host;
                params.title = hygieneItem.title;
                params.message = hygieneItem.description;
                // A null listener on the negative button just closes the dialog.
                builder.setNegativeButton(R.string.got_it,null);
                builder.show();
                return;
            }
        }
    }

    /** Writes the item as a temporary report JSON in the cache dir; returns null on failure. */
    private static File buildTempReportJson(SleepProfileActivity v, JSONObject item) {
        try {
            // Core fields are always written, and absent source keys get defaults. Efficiency and
            // AHI default to -1, the others to 0 or an empty string.
            JSONObject r = new JSONObject();
            // ── 核心字段（始终提供）──
            r.put("date", item.optString("date", ""));
            r.put("totalScore", item.optInt("score", 0));
            r.put("sleepDuration", item.optString("sleepDuration", ""));
            r.put("sleepLatencyMin", item.optInt("latencyMin", 0));
            r.put("sleepEfficiencyPct", item.optInt("sleepEfficiencyPct", -1));
            r.put("arousalCount", item.optInt("arousalCount", 0));
            r.put("ahiIndex", item.optDouble("ahiIndex", -1));
            r.put("aiSummary", item.optString("aiSummary", ""));
            JSONObject sm = item.optJSONObject("stageMinutes");
            // Without a stageMinutes object a fallback keeps only the deep minutes and zeroes
            // Light, REM and Wake.
            if (sm == null) {
                sm = new JSONObject();
                sm.put("Deep", item.optInt("deepMin", 0));
                sm.put("Light", 0); sm.put("REM", 0); sm.put("Wake", 0);
            }
            r.put("stageMinutes", sm);
            // ── 扩充字段（仅 includeFullReport 为 true 时写入）──
            boolean isFull = item.optBoolean("includeFullReport", true);
            if (isFull) {
                r.put("startTime", item.optString("startTime", ""));
                r.put("endTime", item.optString("endTime", ""));
                r.put("ageYears", item.optInt("ageYears", -1));
                r.put("gender", item.optString("gender", ""));
                r.put("turnoverCount", item.optInt("turnoverCount", 0));
                r.put("microArousalCount", item.optInt("microArousalCount", 0));
                r.put("arousalTotalMinutes", item.optInt("arousalTotalMinutes", 0));
                r.put("snoreMaxDb", item.optInt("snoreMaxDb", 0));
                r.put("snoreAvgDb", item.optInt("snoreAvgDb", 0));
                r.put("snoreDurationMin", item.optInt("snoreDurationMin", 0));
                r.put("snoreFreqPerHour", item.optDouble("snoreFreqPerHour", 0));
                r.put("apneaSeverity", item.optString("apneaSeverity", ""));
                r.put("apneaTotalMin", item.optInt("apneaTotalMin", 0));
                r.put("stagingSource", item.optString("stagingSource", "UNKNOWN"));
                r.put("clasProductId", item.optString("clasProductId", ""));
                r.put("isEegBreathing", item.optBoolean("isEegBreathing", false));
                r.put("breathingRateAvg", item.optDouble("breathingRateAvg", 0));
                r.put("isMicSnore", item.optBoolean("isMicSnore", false));
                // 嵌入时序数据
                r.put("hypnogramTimeline", SleepProfileActivity.readJsonArray(item, "hypnogramTimeline"));
                r.put("postureTimeline", SleepProfileActivity.readJsonArray(item, "postureTimeline"));
                r.put("snoreTimelineDb", SleepProfileActivity.readJsonArray(item, "snoreTimelineDb"));
                r.put("clasEvents", SleepProfileActivity.readJsonArray(item, "clasEvents"));
                JSONObject postureRatios = item.optJSONObject("postureRatios");
                // A missing map becomes an empty object, so these keys are present in every full
                // report.
                r.put("postureRatios", postureRatios != null ? postureRatios : new JSONObject());
                JSONObject snoreLoudnessDist = item.optJSONObject("snoreLoudnessDist");
                r.put("snoreLoudnessDist", snoreLoudnessDist != null ? snoreLoudnessDist : new JSONObject());
                JSONObject apneaDistribution = item.optJSONObject("apneaDistribution");
                r.put("apneaDistribution", apneaDistribution != null ? apneaDistribution : new JSONObject());
            }
            // Prefers "_docId", then "docId", then "unknown".
            String docId = item.optString("_docId", item.optString("docId", "unknown"));
            File cacheDir = v.getCacheDir();
            File tmp = new File(cacheDir, "cp_" + docId + ".json");
            // Canonicalizing resolves any ".." or separators in docId. If the resulting parent is
            // not the cache directory itself the id is rejected, so "../x" ends outside it and
            // throws.
            File tmpParent = tmp.getCanonicalFile().getParentFile();
            if (tmpParent == null || !tmpParent.equals(cacheDir.getCanonicalFile())) {
                throw new IOException("Invalid report id: " + docId);
            }
            // The writer replaces any earlier file with the same id.
            try (FileWriter fw = new FileWriter(tmp)) { fw.write(r.toString()); }
            return tmp;
        } catch (Exception e) {
            ViewStringUtils.logExceptionMessage(e, new StringBuilder("buildTempReportJson: "), "Demo_SleepProfile");
            return null;
        }
    }
}
