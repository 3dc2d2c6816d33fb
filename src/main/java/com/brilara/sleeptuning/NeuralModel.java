package com.brilara.sleeptuning;

/**
 * The neural module configuration of the main screen. It holds no state of its own: a programme's
 * module settings (handoffPreset, closed-loop type) travel on its ProductItem.
 */
public final class NeuralModel {
}
