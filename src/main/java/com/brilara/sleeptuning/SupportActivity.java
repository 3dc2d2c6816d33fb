package com.brilara.sleeptuning;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

/**
 * Support screen: two buttons share SupportClickListener and are told apart by kind 0 and 1. The
 * third button gets the text field so its action can read it.
 */
public class SupportActivity extends BaseActivity {
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(2131492925);
        findViewById(2131296433).setOnClickListener(
            new SupportClickListener(this, 0));
        findViewById(2131296444).setOnClickListener(
            new SupportClickListener(this, 1));
        EditText editText = (EditText) findViewById(2131296590);
        ((Button) findViewById(2131296431)).setOnClickListener(
            new app.handlers.ActionClickListener(7, this, editText));
    }
}
