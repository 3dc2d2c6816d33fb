package com.brilara.sleeptuning;

/**
 * Receives the headband's battery level (0-100) each time the device manager polls it.
 */
public interface DeviceListener {
    void onBatteryLevel(int level);
}
