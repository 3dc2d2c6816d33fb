/*
 * Receives a ProductItem through one call when work on it starts and another when it finishes.
 */
package com.brilara.sleeptuning;

public interface ResultCallback {

    void onStarted(ProductItem item);

    void onFinished(ProductItem item);

}
