/*
 * A Binder that carries a NeuralForegroundService reference, so a holder of the binder can reach
 * the service object directly.
 */
package com.brilara.sleeptuning;

import android.os.Binder;

public final class ServiceBinder
extends Binder {
    public final NeuralForegroundService service;

    public ServiceBinder(NeuralForegroundService neuralForegroundService) {
        this.service = neuralForegroundService;
    }
}
