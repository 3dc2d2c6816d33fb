package com.brilara.sleeptuning;

/**
 * Callbacks for connection changes, state codes, errors and incoming messages.
 */
public interface BciListener {
    void onMessage(String msg);
    void onState(int state);
    void onConnected();
    void onDisconnected();
    void onError();
}
