package com.brilara.sleeptuning;

public class DeepNightOwlSleepActivity extends android.app.Activity {
}
