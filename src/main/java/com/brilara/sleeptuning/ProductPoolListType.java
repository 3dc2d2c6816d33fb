/*
 * Captures the generic type List<Map<String, Object>> for Gson so that it survives type erasure.
 */
package com.brilara.sleeptuning;

import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

class ProductPoolListType extends TypeToken<List<Map<String, Object>>> {
    public ProductPoolListType() {
    }
}
