/*
 * Stand-in for the Aliyun SLS Android log producer (com.aliyun.sls.android.producer), which no Maven
 * registry serves: told the outcome of each stored batch.
 */
package com.aliyun.sls.android.producer;

public interface LogProducerCallback {
    void onCall(int resultCode, String reqId, String errorMessage, int logBytes, int compressedBytes);
}
