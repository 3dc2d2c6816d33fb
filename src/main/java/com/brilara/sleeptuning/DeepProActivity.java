/*
 * Shows a session screen with timer, state and hint text views, and keeps NeuralForegroundService
 * bound for as long as the activity lives. The binding callbacks and the update task are
 * ServiceConnectionHandler and DispatchRunnable objects built around this activity with a mode number, so filling the views
 * happens there. onDestroy cancels any pending runs of that task on the main-thread handler and
 * then unbinds.
 */
package com.brilara.sleeptuning;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

public class DeepProActivity extends BaseActivity {

    public NeuralForegroundService service;
    public boolean bound = false;
    public TextView timerView;
    public TextView stateView;
    public TextView hintView;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final app.billing.DispatchRunnable updateRunnable = new app.billing.DispatchRunnable(this, 22);
    public final app.billing.ServiceConnectionHandler serviceConnection = new app.billing.ServiceConnectionHandler(this, 2);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep_pro);

        timerView = findViewById(R.id.timerView);
        stateView = findViewById(R.id.stateView);
        hintView = findViewById(R.id.hintView);

        Button stopBtn = findViewById(R.id.stopButton);
        stopBtn.setOnClickListener(new ActionClickListener(this, 7));

        Intent intent = new Intent(this, NeuralForegroundService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(updateRunnable);
        // Unbinding is tried only while bound is true, and any exception it throws is swallowed so
        // teardown always finishes.
        try { if (bound) unbindService(serviceConnection); } catch (Exception ignored) {}
    }
}
