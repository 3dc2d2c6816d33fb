/*
 * Handles buttons on the support screen. Action 0 closes the activity through the fall-through to
 * finish, and any other action opens the support web page with a VIEW intent.
 */
package com.brilara.sleeptuning;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

public final class SupportClickListener implements View.OnClickListener {
    public final int action;
    public final SupportActivity activity;

    public SupportClickListener(SupportActivity supportActivity, int action) {
        this.action = action;
        this.activity = supportActivity;
    }

    @Override
    public final void onClick(View view) {
        SupportActivity supportActivity;
        Intent intent;
        switch (this.action) {
            default: {
                supportActivity = this.activity;
                intent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.sleep-support.example/support"));
                supportActivity.startActivity(intent);
                return;
            }
            case 0: 
        }
        this.activity.finish();
    }
}
