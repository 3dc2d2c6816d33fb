/*
 * Handles the two login buttons, and both stop with a short toast unless the remember box is
 * checked. Kind 0 signs the Google client out and then, through a LoginTaskListener of kind 1,
 * starts the sign-in intent; any other kind signs in as a guest at once.
 */
package com.brilara.sleeptuning;

import android.view.View;
import android.widget.Toast;

public final class LoginClickListener implements View.OnClickListener {

    public final int kind;
    public final LoginActivity activity;

    public LoginClickListener(LoginActivity activity, int k) {
        this.kind = k;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        LoginActivity activity = this.activity;
        switch (this.kind) {
            case 0: {
                int requestNone = LoginActivity.REQUEST_NONE;
                if (!activity.rememberBox.isChecked()) {
                    Toast.makeText(activity, R.string.login_accept_terms, Toast.LENGTH_SHORT).show();
                    return;
                }

                activity.googleClient.signOut().addOnCompleteListener(new LoginTaskListener(activity, 1));
                return;
            }

            default: {
                int requestNone = LoginActivity.REQUEST_NONE;
                if (!activity.rememberBox.isChecked()) {
                    Toast.makeText(activity, R.string.login_accept_terms, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The guest id is GUEST_ followed by the current epoch milliseconds, so two taps
                // in the same millisecond get the same id; photo and email are passed as null.
                activity.finishSignIn("Guest", "GUEST_" + System.currentTimeMillis(), (String)null, (String)null);
            }
        }
    }
}
