package com.brilara.sleeptuning.cbti;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.tasks.DismissTask;
import app.torvebex.ui.HubClickListener;

import com.brilara.sleeptuning.BaseActivity;
import com.brilara.sleeptuning.R;

/**
 * CBT-I hub, opened from the sleep report. Its tiles open the programme's screens through
 * HubClickListener: 2 progress, 3 sleep report (report centre when BCI data is under 48 h old,
 * else the demo report), 4 stimulus control, 5 projection cards, 6 thought record, 7 sleep
 * hygiene, 8 (default) the module list; 0 closes the hub and 1 shows the loading dialog that
 * DismissTask closes after 30 s. The diary tiles open the sleep diary and its history.
 */
public class CbtiHubActivity extends BaseActivity {

    /** Read by the hub's listeners; the hub has a single page, so the first one (0). */
    public static final int INITIAL_TAB = 0;

    /** The loading dialog while it exists; HubClickListener mode 1 replaces it. */
    public Dialog dialog;
    /** The pending auto-dismiss of that dialog, removed when the dialog closes first. */
    public DismissTask dismissTask;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cbti_hub);

        findViewById(R.id.btn_back).setOnClickListener(new HubClickListener(this, 0));
        findViewById(R.id.tile_more).setOnClickListener(new HubClickListener(this, 1));
        findViewById(R.id.tile_progress).setOnClickListener(new HubClickListener(this, 2));
        findViewById(R.id.tile_report).setOnClickListener(new HubClickListener(this, 3));
        findViewById(R.id.tile_stimulus).setOnClickListener(new HubClickListener(this, 4));
        findViewById(R.id.tile_projection).setOnClickListener(new HubClickListener(this, 5));
        findViewById(R.id.tile_thought_record).setOnClickListener(new HubClickListener(this, 6));
        findViewById(R.id.tile_hygiene).setOnClickListener(new HubClickListener(this, 7));
        findViewById(R.id.tile_modules).setOnClickListener(new HubClickListener(this, 8));
        findViewById(R.id.tile_diary).setOnClickListener(
                v -> startActivity(new Intent(this, SleepDiaryActivity.class)));
        findViewById(R.id.tile_diary_history).setOnClickListener(
                v -> startActivity(new Intent(this, SleepDiaryHistoryActivity.class)));
    }

    @Override
    public final void onDestroy() {
        // The pending dismiss must not run against a destroyed hub, and an open dialog would leak.
        if (dismissTask != null) {
            mainHandler.removeCallbacks(dismissTask);
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
