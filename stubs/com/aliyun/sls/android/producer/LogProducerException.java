package com.aliyun.sls.android.producer;

/*
 * Stand-in for the Aliyun SLS Android log producer (com.aliyun.sls.android.producer), which no Maven
 * registry serves: a producer that cannot be set up.
 */
public class LogProducerException extends Exception {
    public LogProducerException(String message) {
        super(message);
    }
}
