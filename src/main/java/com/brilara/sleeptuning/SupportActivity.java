/*
 * Support screen. It wires a back button and a site button to SupportClickListener kinds 0 and 1,
 * and the send button to ActionClickListener kind 7, which receives the activity and the feedback
 * EditText.
 */
package com.brilara.sleeptuning;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

public class SupportActivity extends BaseActivity {
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_support);
        findViewById(R.id.btn_support_back).setOnClickListener(
            new SupportClickListener(this, 0));
        findViewById(R.id.btn_support_site).setOnClickListener(
            new SupportClickListener(this, 1));
        EditText editText = (EditText) findViewById(R.id.feedback_input);
        ((Button) findViewById(R.id.btn_send_feedback)).setOnClickListener(
            new app.handlers.ActionClickListener(7, this, editText));
    }
}
