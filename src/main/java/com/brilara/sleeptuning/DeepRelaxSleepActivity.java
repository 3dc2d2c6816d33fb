/*
 * Writes two diagnostic values through AnalyticsLogger, a start flag and the product name
 * relax_sleep, and then binds NeuralForegroundService. Connection events go to a ServiceConnectionHandler
 * handler built with mode 5, and onDestroy unbinds.
 */
package com.brilara.sleeptuning;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class DeepRelaxSleepActivity extends Activity {

    public NeuralForegroundService service;
    public boolean bound = false;

    public final app.billing.ServiceConnectionHandler serviceConnection = new app.billing.ServiceConnectionHandler(this, 5);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The diagnostics are written before the bind request is made, so they are recorded
        // whether or not the service ever connects.
        AnalyticsLogger.markDiagEvent(this, "cp1_activity_started");
        AnalyticsLogger.putDiagString(this, "cp1_product", "relax_sleep");
        Intent intent = new Intent(this, NeuralForegroundService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        try { if (bound) unbindService(serviceConnection); } catch (Exception ignored) {}
    }
}
