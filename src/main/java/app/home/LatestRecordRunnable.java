package app.home;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.brilara.sleeptuning.DateUtils;
import com.brilara.sleeptuning.HomeActivity;
import com.brilara.sleeptuning.R;

import org.json.JSONObject;

/**
 * Shows the newest cloud record on the home screen (UI thread): when it is newer than the last
 * report kept on the device, its score and date replace the card's; a record still being
 * processed shows its status instead of a score.
 */
public final class LatestRecordRunnable implements Runnable {
    public final HomeActivity activity;
    public final String date;
    public final String status;
    public final String reportJson;
    public final int sessionMin;

    public LatestRecordRunnable(HomeActivity activity, String date, String status, String reportJson, int sessionMin) {
        this.activity = activity;
        this.date = date;
        this.status = status;
        this.reportJson = reportJson;
        this.sessionMin = sessionMin;
    }

    @Override
    public final void run() {
        if (activity.isFinishing() || activity.isDestroyed() || date == null || date.isEmpty()) return;
        String local = DateUtils.normalizeDate(activity.getSharedPreferences("aika_prefs", Context.MODE_PRIVATE).getString("last_report_date", ""));
        String cloud = DateUtils.normalizeDate(date);
        // Only a strictly newer cloud night replaces the local summary.
        if (local != null && cloud != null && cloud.compareTo(local) <= 0) return;
        TextView tvScore = activity.findViewById(R.id.tv_report_score);
        TextView tvDate = activity.findViewById(R.id.tv_report_date);
        int score = -1;
        if (reportJson != null) {
            try {
                score = new JSONObject(reportJson).optInt("totalScore", -1);
            } catch (Exception ignored) {
            }
        }
        if (tvDate != null) tvDate.setText(date + " · " + HomeActivity.formatMinutes(sessionMin));
        if (tvScore != null) {
            if (score >= 0) {
                tvScore.setText(String.valueOf(score));
                tvScore.setTextColor(Color.parseColor(score >= 60 ? "#03DAC5" : "#FF4444"));
            } else if (status != null && !status.isEmpty()) {
                tvScore.setText(status);
                tvScore.setTextColor(Color.parseColor("#808B96"));
            }
        }
    }
}
