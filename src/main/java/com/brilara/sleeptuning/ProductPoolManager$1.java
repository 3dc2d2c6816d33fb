package com.brilara.sleeptuning;

import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

/** Gson type of the cached product pool: a list of field maps. */
public final class ProductPoolManager$1 extends TypeToken<List<Map<String, Object>>> {
}
