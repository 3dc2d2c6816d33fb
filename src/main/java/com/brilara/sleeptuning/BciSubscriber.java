package com.brilara.sleeptuning;

/**
 * BciListener under the name BleReconnectManager and its callers use: the same callbacks with the
 * same defaults, so a connection state word still reaches onMessage unless a subscriber overrides
 * onStateChanged itself.
 */
public interface BciSubscriber extends BciListener {
}
