/*
 * Base for the app's screens. It wraps the base context through AppHelper.applyLanguage before the
 * activity attaches, so resources resolve with that context, and after each onCreate it makes the
 * system bars transparent.
 */
package com.brilara.sleeptuning;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.AppHelper;

public class BaseActivity extends AppCompatActivity {

    @Override
    public final void attachBaseContext(Context context) {
        AppHelper.getInstance();
        super.attachBaseContext(AppHelper.applyLanguage(context));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsLogger.makeBarsTransparent(this);
    }
}
