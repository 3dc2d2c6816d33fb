/*
 * Sends the counselor message when the keyboard's send action fires.
 */
package app.torvebex.ui;

import android.view.KeyEvent;
import android.widget.TextView;

import com.brilara.sleeptuning.cbti.CbtiCounselorActivity;

import okhttp3.MediaType;

public final class CounselorEditorListener implements TextView.OnEditorActionListener {
    public final CbtiCounselorActivity activity;

    public CounselorEditorListener(CbtiCounselorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        MediaType jsonMediaType = CbtiCounselorActivity.JSON_MEDIA_TYPE;
        CbtiCounselorActivity activity = this.activity;
        boolean handled;
        // 4 is EditorInfo.IME_ACTION_SEND, and returning true consumes it. Other actions return
        // false so the text view's default handling still runs.
        if (actionId == 4) {
            activity.sendMessage();
            handled = true;
        } else {
            activity.getClass();
            handled = false;
        }
        return handled;
    }
}
