package com.brilara.sleeptuning;

public class MainBciListener implements BciSubscriber {
}
