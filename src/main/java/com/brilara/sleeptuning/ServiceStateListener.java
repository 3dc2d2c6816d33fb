package com.brilara.sleeptuning;

/**
 * Stores the reported path on the service and then runs its follow-up step.
 */
public final class ServiceStateListener
implements StringResultCallback {
    public final NeuralForegroundService service;

    /**
     * Follow-up order matters: lastEdfPath is set before runAdaptationIfNeeded runs.
     */
    public ServiceStateListener(NeuralForegroundService neuralForegroundService) {
        this.service = neuralForegroundService;
    }

    @Override
    public void onResult(String string) {
        NeuralForegroundService service = this.service;
        service.lastEdfPath = string;
        service.runAdaptationIfNeeded();
    }
}
