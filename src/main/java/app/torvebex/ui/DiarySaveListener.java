/*
 * Click handler for the sleep diary screen. Mode 0 only closes the screen. Any other mode stores
 * the seek bar rating on the current diary, stamps the time, saves the entry and shows a toast
 * with its sleep efficiency and rating label before closing.
 */
package app.torvebex.ui;

import android.view.View;
import android.widget.Toast;

import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.cbti.SleepDiaryActivity;
import com.google.firebase.Timestamp;

public final class DiarySaveListener implements View.OnClickListener {

    public final SleepDiaryActivity activity;
    public final int mode;

    public DiarySaveListener(SleepDiaryActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        SleepDiaryActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                String[] strArr = SleepDiaryActivity.RATING_LABELS;
                activity.finish();
                return;
            default:
                SleepDiaryActivity sleepDiaryActivity = activity;
                // With no diary loaded, nothing is saved and the screen stays open.
                if (sleepDiaryActivity.diary != null) {
                    // Progress starts at zero, so the rating is one higher. Progress 2 gives
                    // rating 3, and the toast then reads RATING_LABELS[2].
                    sleepDiaryActivity.diary.rating = sleepDiaryActivity.ratingSeekBar.getProgress() + 1;
                    // The rating and timestamp are set before the save so that the stored entry
                    // carries both.
                    activity.diary.recordedAt = Timestamp.now();
                    SleepDiaryRepository.saveSleepDiary(activity, activity.diary);
                    Toast.makeText(activity, activity.getString(R.string.diary_saved_toast, Integer.valueOf(activity.diary.efficiencyPercent()), SleepDiaryActivity.RATING_LABELS[activity.diary.rating - 1]), Toast.LENGTH_SHORT).show();
                    activity.finish();
                    return;
                }
        }
    }
}
