/*
 * Callback that receives a single aika id string result.
 */
package com.brilara.sleeptuning;

/**
 * 接收一个字符串结果的回调。
 */
public interface StringResultCallback {
    void onResult(String aikaId);
}
