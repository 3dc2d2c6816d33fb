/*
 * Abstract holder for a speed value and the width, height and x/y position of a box; it has no
 * behaviour.
 */
package com.brilara.sleeptuning;

public abstract class ChartConfig {
    public float speed;
    public int width, height, positionX, positionY;

}
