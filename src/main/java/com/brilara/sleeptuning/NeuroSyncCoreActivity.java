/*
 * Hand-off screen of the neuro_sync preset: binds NeuralForegroundService with BIND_AUTO_CREATE when
 * created and unbinds when destroyed, with no layout of its own; connection events go to a
 * ServiceConnectionHandler built with mode 10, which launches the session and finishes.
 */
package com.brilara.sleeptuning;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NeuroSyncCoreActivity extends Activity {

    public NeuralForegroundService service;
    public boolean bound = false;
    public final app.billing.ServiceConnectionHandler serviceConnection = new app.billing.ServiceConnectionHandler(this, 10);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, NeuralForegroundService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Unbinding happens only while bound; errors are ignored.
        try { if (bound) unbindService(serviceConnection); } catch (Exception ignored) {}
    }
}
