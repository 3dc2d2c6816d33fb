package com.brilara.sleeptuning;

import org.json.JSONObject;

/**
 * Receives a session script (a JSON object) once it is loaded, or null when none could be had.
 * Loaders call onResult; an implementation overrides either onResult or onJsonResult.
 */
public interface JsonResultCallback {

    default void onResult(JSONObject json) {
        onJsonResult(json);
    }

    default void onJsonResult(JSONObject json) {
    }
}
