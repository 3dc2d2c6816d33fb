/*
 * Routes a main-screen dialog button by kind. The store route does not dismiss the dialog here,
 * while the sign-in route dismisses it before starting LoginActivity.
 */
package com.brilara.sleeptuning;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Dialog buttons of the main screen: kind 0 opens the app's store page to download an update,
 * kind 1 opens the sign-in screen.
 */
public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int kind;

    public MainDialogClickListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        if (this.kind == 0) {
            String pkg = activity.getPackageName();
            // The market: scheme needs an installed store app. Without one,
            // ActivityNotFoundException falls back to the web page for the same package id.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
            } catch (ActivityNotFoundException e) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
            }
            return;
        }
        // Any kind other than 0 takes this path.
        dialog.dismiss();
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }
}
