package com.brilara.sleeptuning;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;

import androidx.appcompat.widget.SearchView;

import com.google.android.material.textfield.TextInputLayout;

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
        // Only mode 1 reacts to text changes here.
        switch (_mode) {
            case 0:
                break;
            case 1:
                SearchView sv = (SearchView) target;
                boolean isEmpty = TextUtils.isEmpty(sv.W = sv.q.getText());
                sv.x(!isEmpty);
                int visibility = 8;
                if (sv.V_3 && !sv.O && isEmpty) {
                    sv.v.setVisibility(8);
                    visibility = 0;
                }
                sv.x.setVisibility(visibility);
                sv.t();
                sv.w();
                s.toString();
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
                TextInputLayout til = (TextInputLayout) target;
                boolean zBvs = !til.y0;
                til.t(zBvs, false);
                if (til.l_3) til.n(s);
                if (til.t) til.u(s);
                break;
            case 1:
                break;
        }
    }
}
