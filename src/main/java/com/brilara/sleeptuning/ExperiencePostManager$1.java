/*
 * Gson type token that keeps the List<SessionRecord> element type available at runtime despite
 * erasure.
 */
package com.brilara.sleeptuning;

import com.google.gson.reflect.TypeToken;

import java.util.List;

class ExperiencePostManager$1
extends TypeToken<List<SessionRecord>> {
    public ExperiencePostManager$1() {
    }
}
