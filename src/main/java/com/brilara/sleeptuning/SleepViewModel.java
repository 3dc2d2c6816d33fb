package com.brilara.sleeptuning;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

public final class SleepViewModel extends AndroidViewModel {
    /**
     * As an AndroidViewModel, these fields outlive activity recreation, so a flag like initialized
     * lasts across it.
     */
    public boolean initialized = false;
    public final androidx.lifecycle.B_2 loadingState = new androidx.lifecycle.B_2();
    public final androidx.lifecycle.B_2 messages = new androidx.lifecycle.B_2();
    public ProductDrawerController store;
    public SleepViewModel(Application app) { super(app); }
}
