package com.brilara.sleeptuning;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;

/** 按 _mode 分派的 TextWatcher */
public final class MultiTextWatcher implements TextWatcher {

    public final int _mode;
    /**
     * The concrete type depends on mode: RecordActivity for 0, SearchView for 1, and
     * TextInputLayout for any other mode.
     */
    public final KeyEvent.Callback target;

    public MultiTextWatcher(KeyEvent.Callback target, int mode) { _mode = mode; this.target = target; }

    @Override public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        switch (_mode) { /* 无操作 */ }
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // No mode acts here: mode 0 reacts after the change, modes 1 and up belong to the library.
        switch (_mode) {
            case 0:
                break;
            case 1:
                // SearchView keeps its own query watcher inside the library, which updates the
                // stored query and the submit, voice and close buttons; that state has no public
                // API, so the real SearchView's watcher does this work and nothing is repeated.
                break;
            default:
                return;
        }
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // Default is listed before case 1 but still matches only modes other than 0 and 1. Mode 1
        // does nothing here.
        switch (_mode) {
            case 0:
                ((RecordActivity) target).updateSaveButton();
                break;
            default:
                // TextInputLayout likewise updates its label, counter and placeholder from its own
                // watcher inside the library; none of that is public API.
                break;
            case 1:
                break;
        }
    }
}
