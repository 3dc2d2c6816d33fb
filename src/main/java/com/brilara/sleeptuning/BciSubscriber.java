package com.brilara.sleeptuning;

public interface BciSubscriber extends BciListener {
}
