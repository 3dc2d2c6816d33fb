/*
 * Shows a dialog for a five-second sending step followed by one of three result screens, all drawn
 * in one inflated layout by switching which views are visible. onCreateDialog binds every view,
 * shows the initial state and starts a ScrollState timer with a DialogHolder callback. Tick and
 * result runnables then update the countdown views or call the static show methods. Results are
 * counted in retryCount: a pending result shows a brief waiting screen, the third counted result
 * shows the retry screen, and others show the progress screen. Each state rewires the buttons with
 * DialogButtonListener types, and onDestroyView resets the timer.
 */
package app.dialog;

import app.billing.AlertDialogBuilder;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import alert.AlertDialogParams;
import trace.ClasTraceLogger;
import app.scroll.ScrollState;

import com.brilara.sleeptuning.R;

public class ProgressDialogFragment extends DialogFragment {
    /**
     * Told through onCancelled when the user goes back; it may stay null, and every caller checks
     * for that.
     */
    public ClasTraceLogger listener;
    public TextView titleView, subtitleView, statusView, messageView, detailView, counterView;
    public ProgressBar progressBar;
    public Button primaryButton, secondaryButton;
    /**
     * Replaced by a new ScrollState on first show and on each restart; result handlers reset it
     * before switching screens.
     */
    public ScrollState timer;
    /**
     * Counts non-pending results; it is compared with the fixed limit 3 and shown as "count of 3".
     */
    public int retryCount = 0;
    /**
     * Tied to the main looper so the delayed post in showPendingState runs on the UI thread,
     * whatever thread calls it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Static so runnables can call it with the fragment. It hides everything but the title, then
     * posts a TaskRunnable of type 2 after 800 ms.
     */
    public static void showPendingState(ProgressDialogFragment fragment) {
        fragment.titleView.setText(R.string.dialog_regconn_pending_regconn);
        fragment.subtitleView.setVisibility(View.GONE);
        fragment.statusView.setVisibility(View.GONE);
        fragment.messageView.setVisibility(View.GONE);
        fragment.progressBar.setVisibility(View.GONE);
        fragment.detailView.setVisibility(View.GONE);
        fragment.counterView.setVisibility(View.GONE);
        fragment.primaryButton.setVisibility(View.GONE);
        fragment.secondaryButton.setVisibility(View.GONE);
        fragment.handler.postDelayed(new app.task.TaskRunnable(fragment, 2), 800);
    }

    /**
     * Shown once retryCount reaches 3. The primary button (type 1) only resets and dismisses, and
     * the secondary (type 2) also calls onCancelled.
     */
    public static void showRetryState(ProgressDialogFragment fragment) {
        fragment.titleView.setText(R.string.dialog_regconn_no_value);
        fragment.subtitleView.setVisibility(View.GONE);
        fragment.statusView.setVisibility(View.GONE);
        fragment.messageView.setVisibility(View.GONE);
        fragment.progressBar.setVisibility(View.GONE);
        fragment.detailView.setText(R.string.dialog_init_detail);
        fragment.detailView.setVisibility(View.VISIBLE);
        // The counter reads retryCount against 3, so on this screen it shows at least 3 of 3.
        fragment.counterView.setText(fragment.getString(R.string.dialog_regconn_regconn, fragment.retryCount, 3));
        fragment.counterView.setVisibility(View.VISIBLE);
        fragment.primaryButton.setText(R.string.dialog_regconn_restart_task);
        fragment.primaryButton.setVisibility(View.VISIBLE);
        fragment.primaryButton.setOnClickListener(new DialogButtonListener(fragment, 1));
        fragment.secondaryButton.setText(R.string.dialog_regconn_go_back);
        fragment.secondaryButton.setVisibility(View.VISIBLE);
        fragment.secondaryButton.setOnClickListener(new DialogButtonListener(fragment, 2));
    }

    /**
     * elapsed is the result code. Code 3 shows a fixed message; any other code shows current as a
     * truncated percent, e.g. 0.456 gives (int)45.6 = 45.
     */
    public static void showProgressState(ProgressDialogFragment fragment, int elapsed, float current) {
        fragment.titleView.setText(R.string.dialog_progress_regconn_progress);
        fragment.subtitleView.setVisibility(View.GONE);
        fragment.statusView.setVisibility(View.GONE);
        fragment.messageView.setVisibility(View.GONE);
        fragment.progressBar.setVisibility(View.GONE);
        String progressText = elapsed == 3 ? fragment.getString(R.string.dialog_regconn_personal) : fragment.getString(R.string.dialog_regconn_progress_regconn_percent, (int) (current * 100));
        fragment.detailView.setText(fragment.getString(R.string.dialog_regconn_a2z_regconn) + "\n" + progressText);
        fragment.detailView.setVisibility(View.VISIBLE);
        fragment.counterView.setText(fragment.getString(R.string.dialog_regconn_regconn, fragment.retryCount, 3));
        fragment.counterView.setVisibility(View.VISIBLE);
        fragment.primaryButton.setText(R.string.dialog_regconn_personal_regconn);
        fragment.primaryButton.setVisibility(View.VISIBLE);
        // Primary type 3 restarts with retryCount kept, and secondary type 4 cancels like type 2.
        fragment.primaryButton.setOnClickListener(new DialogButtonListener(fragment, 3));
        fragment.secondaryButton.setText(R.string.dialog_regconn_go_back);
        fragment.secondaryButton.setVisibility(View.VISIBLE);
        fragment.secondaryButton.setOnClickListener(new DialogButtonListener(fragment, 4));
    }

    /**
     * Restores the sending layout: countdown views visible, result views and the primary button
     * hidden, and a stop button of type 0 that resets and dismisses.
     */
    public final void showInitialState() {
        titleView.setText(R.string.dialog_init_title);
        subtitleView.setText(R.string.dialog_czast_subtitle);
        subtitleView.setVisibility(View.VISIBLE);
        statusView.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        detailView.setVisibility(View.GONE);
        counterView.setVisibility(View.GONE);
        primaryButton.setVisibility(View.GONE);
        secondaryButton.setText(R.string.dialog_progress_stop);
        secondaryButton.setVisibility(View.VISIBLE);
        secondaryButton.setOnClickListener(new DialogButtonListener(this, 0));
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent because the view is handed to the dialog builder rather than
        // attached here.
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_sending, null, false);
        titleView = view.findViewById(R.id.send_title); subtitleView = view.findViewById(R.id.czast_subtitle);
        statusView = view.findViewById(R.id.countdown_text); messageView = view.findViewById(R.id.progress_text);
        detailView = view.findViewById(R.id.dialog_message); counterView = view.findViewById(R.id.dialog_counter);
        progressBar = view.findViewById(R.id.progress_bar); primaryButton = view.findViewById(R.id.btn_confirm);
        secondaryButton = view.findViewById(R.id.btn_cancel);
        // Must follow the findViewById calls, since showInitialState dereferences every bound
        // view.
        showInitialState();
        // The timer is created and marked active together with the dialog, so tracking starts as
        // soon as the dialog is built.
        ScrollState scrollState = new ScrollState();
        timer = scrollState;
        scrollState.callback = new DialogHolder(this, 0);
        scrollState.active = true;
        scrollState.lastTime = System.currentTimeMillis();
        scrollState.pendingCount = 0;
        scrollState.frameIndex = 0;
        scrollState.mode = 0;
        scrollState.samples.clear();
        // Make the new tracker the active one
        ScrollState.instance = scrollState;
        // The builder's host is cast to AlertDialogParams so the view and cancelable flag can be
        // set directly before buildDialog.
        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        AlertDialogParams params = (AlertDialogParams) builder.host;
        params.view = view;
        // Marked non-cancelable, which leaves the buttons' dismiss calls as the way to close it.
        params.cancelable = false;
        Dialog dialog = builder.buildDialog();
        // The null check covers a dialog without a window, and requestFeature runs here, before
        // the dialog is shown.
        if (dialog.getWindow() != null) dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Resets a still-running tracker when the view is torn down; timer is null only if
     * onCreateDialog never ran.
     */
    @Override
    public final void onDestroyView() { super.onDestroyView(); if (timer != null) timer.reset(); }
}
