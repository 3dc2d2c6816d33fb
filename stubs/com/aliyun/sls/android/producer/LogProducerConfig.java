/*
 * Stand-in for the Aliyun SLS Android log producer (com.aliyun.sls.android.producer), which no Maven
 * registry serves. The settings of a producer; this stand-in keeps them but uses only the topic and
 * the persistent file path (where LogProducerClient writes the logs; without one, "sls_logs.jsonl"
 * in the app's files folder). Nothing is sent to the endpoint.
 */
package com.aliyun.sls.android.producer;

import android.content.Context;

import java.io.File;

public class LogProducerConfig {
    final Context context;
    final String endpoint;
    final String project;
    final String logstore;
    String topic = "";
    String persistentFilePath;

    public LogProducerConfig(Context context, String endpoint, String project, String logstore,
                             String accessKeyId, String accessKeySecret) throws LogProducerException {
        if (context == null) {
            throw new LogProducerException("context is null");
        }
        this.context = context;
        this.endpoint = endpoint;
        this.project = project;
        this.logstore = logstore;
        this.persistentFilePath = new File(context.getFilesDir(), "sls_logs.jsonl").getAbsolutePath();
    }

    public void setTopic(String topic) {
        this.topic = topic == null ? "" : topic;
    }

    public void setPersistentFilePath(String path) {
        if (path != null && !path.isEmpty()) {
            this.persistentFilePath = path;
        }
    }

    public void setPacketLogBytes(int v) { }
    public void setPacketLogCount(int v) { }
    public void setPacketTimeout(int v) { }
    public void setMaxBufferLimit(int v) { }
    public void setSendThreadCount(int v) { }
    public void setConnectTimeoutSec(int v) { }
    public void setSendTimeoutSec(int v) { }
    public void setDestroyFlusherWaitSec(int v) { }
    public void setDestroySenderWaitSec(int v) { }
    public void setCompressType(int v) { }
    public void setNtpTimeOffset(int v) { }
    public void setMaxLogDelayTime(int v) { }
    public void setDropDelayLog(int v) { }
    public void setDropUnauthorizedLog(int v) { }
    public void setPersistent(int v) { }
    public void setPersistentForceFlush(int v) { }
    public void setPersistentMaxFileCount(int v) { }
    public void setPersistentMaxFileSize(int v) { }
    public void setPersistentMaxLogCount(int v) { }
}
