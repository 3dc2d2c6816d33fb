package com.brilara.sleeptuning;

public final class NeuralModel {
}
