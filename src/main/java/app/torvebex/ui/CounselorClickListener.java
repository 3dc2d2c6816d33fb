/*
 * Dispatches clicks for the counselor screen by mode. Mode 0 closes the activity, mode 1 resets
 * the conversation, and any other mode sends the typed message through the activity.
 */
package app.torvebex.ui;

import android.view.View;
import android.widget.Toast;

import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.cbti.CbtiCounselorActivity;

import okhttp3.MediaType;

public final class CounselorClickListener implements View.OnClickListener {
    public final int mode;
    public final CbtiCounselorActivity activity;

    public CounselorClickListener(CbtiCounselorActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        CbtiCounselorActivity activity = this.activity;
        switch (mode) {
            case 0:
                MediaType jsonMediaType = CbtiCounselorActivity.JSON_MEDIA_TYPE;
                activity.finish();
                return;
            case 1:
                // Both the message list and its views are cleared so the data and the screen stay
                // in step. The greeting is then re-added before the toast confirms the reset.
                activity.messages.clear();
                activity.messageList.removeAllViews();
                activity.addGreeting();
                Toast.makeText(activity, R.string.cbti_counselor_cleared, Toast.LENGTH_SHORT).show();
                return;
            default:
                MediaType jsonMediaType2 = CbtiCounselorActivity.JSON_MEDIA_TYPE;
                activity.sendMessage();
                return;
        }
    }
}
