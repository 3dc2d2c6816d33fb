package com.brilara.sleeptuning;

public class NeuroSyncCoreActivity extends android.app.Activity {
}
