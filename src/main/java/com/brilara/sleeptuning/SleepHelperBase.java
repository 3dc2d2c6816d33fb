/*
 * Abstract class with no members; it can only be subclassed.
 */
package com.brilara.sleeptuning;

public abstract class SleepHelperBase {
}
