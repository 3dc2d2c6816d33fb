/*
 * Stand-in for the Aliyun SLS Android log producer (com.aliyun.sls.android.producer), which no Maven
 * registry serves: a producer that cannot be set up.
 */
package com.aliyun.sls.android.producer;

public class LogProducerException extends Exception {
    public LogProducerException(String message) {
        super(message);
    }
}
