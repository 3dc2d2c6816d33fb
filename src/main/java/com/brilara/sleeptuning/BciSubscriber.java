package com.brilara.sleeptuning;

/**
 * What BleReconnectManager tells the screen that follows the headband connection. Every callback
 * has an empty default, so a subscriber overrides only what it shows.
 */
public interface BciSubscriber extends BciListener {

    @Override
    default void onMessage(String msg) {
    }

    @Override
    default void onState(int state) {
    }

    @Override
    default void onConnected() {
    }

    @Override
    default void onDisconnected() {
    }

    @Override
    default void onError() {
    }

    /** A connection state word: STABLE, LIVE, RESTORE, TAP_TO_RETRY or another (disconnected). */
    default void onStateChanged(String state) {
    }

    /** A manual or direct connection attempt failed. */
    default void onConnectionFailed() {
    }

    /** An established connection dropped; a reconnect follows. */
    default void onConnectionLost() {
    }

    /** Automatic reconnecting gave up after its retries; only the user can start again. */
    default void onRetryLimitReached() {
    }
}
