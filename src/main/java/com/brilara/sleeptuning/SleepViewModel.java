/*
 * Keeps shared UI state in an AndroidViewModel, which survives configuration changes: an init
 * flag, LiveData for loading state and messages, and a ProductDrawerController reference.
 */
package com.brilara.sleeptuning;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

public final class SleepViewModel extends AndroidViewModel {
    public boolean initialized = false;
    public final MutableLiveData<Object> loadingState = new MutableLiveData<>();
    public final MutableLiveData<Object> messages = new MutableLiveData<>();
    public ProductDrawerController store;
    public SleepViewModel(Application app) { super(app); }
}
