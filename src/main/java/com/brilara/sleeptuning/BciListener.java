package com.brilara.sleeptuning;

/**
 * Callbacks for connection changes, state codes, errors and incoming messages. Every callback has
 * an empty default, so each listener overrides only what its screen shows.
 */
public interface BciListener {
    default void onMessage(String msg) {}
    default void onState(int state) {}
    default void onConnected() {}
    default void onDisconnected() {}
    default void onError() {}

    // The connection manager's status strings ("STABLE", "RESTORE" ...) are messages too.
    default void onStateChanged(String state) { onMessage(state); }
    // The headband is ready to connect, and the connect flow has finished.
    default void onReady() {}
    default void onFinished() {}
    default void onConnectionFailed() {}
    default void onConnectionLost() {}
    default void onRetryLimitReached() {}
}
