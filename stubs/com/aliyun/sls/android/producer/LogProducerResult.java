/*
 * Stand-in for the Aliyun SLS Android log producer (com.aliyun.sls.android.producer), which no Maven
 * registry serves: the result of adding a log.
 */
package com.aliyun.sls.android.producer;

public enum LogProducerResult {
    LOG_PRODUCER_OK,
    LOG_PRODUCER_INVALID,
    LOG_PRODUCER_WRITE_ERROR,
    LOG_PRODUCER_DROP_ERROR;

    public boolean isLogProducerResultOk() {
        return this == LOG_PRODUCER_OK;
    }
}
