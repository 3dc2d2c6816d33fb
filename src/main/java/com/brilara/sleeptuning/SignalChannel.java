package com.brilara.sleeptuning;

/**
 * 记录单个 EDF 信号通道的元数据（来自 EDF header）。
 */
public final class SignalChannel {
    /**
     * sampleCount counts samples per data record. EdfReader rejects negative values.
     */
    public String label;
    public int sampleCount;
}
