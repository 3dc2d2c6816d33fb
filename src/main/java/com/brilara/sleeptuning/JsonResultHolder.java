/*
 * Callback that stores the JSONObject it receives in slot 0 of an array supplied by the caller, so
 * the caller can read the result once onResult has run. Every mode stores it the same way, and the
 * array needs at least one element.
 */
package com.brilara.sleeptuning;

import org.json.JSONObject;

import com.brilara.sleeptuning.JsonResultCallback;

public final class JsonResultHolder implements JsonResultCallback {

    public final int field;
    public final JSONObject[] results;

    public JsonResultHolder(JSONObject[] res, int i) {
        field = i;
        results = res;
    }

    @Override
    public final void onResult(JSONObject jsonObject) {
        switch (field) {
            case 0:
                results[0] = jsonObject;
                return;
            default:
                results[0] = jsonObject;
        }
    }
}
