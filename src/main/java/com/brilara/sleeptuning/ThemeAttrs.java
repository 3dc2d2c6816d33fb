/*
 * Holds two attribute ids in one shared array whose elements any caller can overwrite.
 */
package com.brilara.sleeptuning;

public abstract class ThemeAttrs {
    public static final int[] ATTR_IDS = new int[] {2130968746, 2130969581};
}
