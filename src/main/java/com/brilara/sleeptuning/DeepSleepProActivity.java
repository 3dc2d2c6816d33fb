/*
 * Binds NeuralForegroundService with BIND_AUTO_CREATE when created and releases it when destroyed,
 * with no layout of its own; a ServiceConnectionHandler built with mode 8 receives the connection
 * events.
 */
package com.brilara.sleeptuning;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class DeepSleepProActivity extends Activity {

    public NeuralForegroundService service;
    public boolean bound = false;
    public final app.billing.ServiceConnectionHandler serviceConnection = new app.billing.ServiceConnectionHandler(this, 8);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, NeuralForegroundService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Unbinding runs only once bound is true, which this class never sets itself, and any
        // exception is ignored.
        try { if (bound) unbindService(serviceConnection); } catch (Exception ignored) {}
    }
}
