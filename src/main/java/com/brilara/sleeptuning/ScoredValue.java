/*
 * Immutable pair holding a float score and the integer index it belongs to.
 */
package com.brilara.sleeptuning;

/**
 * 评分值
 * 一个浮点值与其索引的配对
 */
public final class ScoredValue {
    public final float value;  // 值
    public final int index;    // 索引
    
    public ScoredValue(float value, int index) {
        this.value = value;
        this.index = index;
    }
}
