/*
 * Dispatches the clicks of the user management screen by action code: close, pick a profile image,
 * edit the nickname, send a password reset mail, and, for any other code, confirm logout. The
 * image, nickname and reset actions need a signed-in user and show a sign-in toast otherwise.
 * Image and nickname check the activity's profile store, while reset checks FirebaseAuth's current
 * user directly. Dialog results are handled elsewhere: the nickname confirm goes to
 * DialogClickHandler code 3, and the logout confirm goes to DialogClickListener code 3.
 */
package com.brilara.sleeptuning;

import android.text.InputType;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import alert.AlertDialogParams;
import app.billing.AlertDialogBuilder;
import app.handlers.DialogClickHandler;
import app.handlers.ReportFailureListener;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;

import java.util.Iterator;

public final class UserManagementClickListener implements View.OnClickListener {
    public final int action;
    public final UserManagementActivity activity;

    public UserManagementClickListener(UserManagementActivity activity, int i) {
        this.action = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        UserManagementActivity activity = this.activity;
        switch (this.action) {
            case 0:
                int i = UserManagementActivity.DEFAULT_VALUE;
                activity.finish();
                break;
            case 1:
                if (!activity.profileStore.isAuthenticated()) {
                    Toast.makeText(activity, R.string.sign_in_first, Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    activity.pickImageLauncher.launch("image/*");
                    break;
                }
            case 2:
                if (!activity.profileStore.isAuthenticated()) {
                    Toast.makeText(activity, R.string.sign_in_first, Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    LinearLayout linearLayout = new LinearLayout(activity);
                    // Padding of 24 dp on the sides, 20 dp on top and 8 dp at the bottom is
                    // converted to pixels through the activity's dpToPx.
                    linearLayout.setPadding(activity.dpToPx(24.0f), activity.dpToPx(20.0f), activity.dpToPx(24.0f), activity.dpToPx(8.0f));
                    EditText editText = new EditText(activity);
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    // The length filter caps the nickname at 30 characters as the user types. The
                    // current nickname is prefilled and fully selected on focus, so typing
                    // replaces it.
                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
                    editText.setHint(R.string.nickname_hint);
                    editText.setText(activity.profileStore.getNickname());
                    editText.setSelectAllOnFocus(true);
                    editText.setSingleLine(true);
                    linearLayout.addView(editText);
                    AlertDialogBuilder materialAlertDialogBuilder = new AlertDialogBuilder(activity);
                    materialAlertDialogBuilder.setMessageRes(R.string.nickname_dialog_message);
                    ((AlertDialogParams) materialAlertDialogBuilder.host).view = linearLayout;
                    // DialogClickHandler receives the activity and the EditText, giving it access
                    // to the entered text; confirm sits in the negative slot and cancel in the
                    // positive slot without a listener.
                    materialAlertDialogBuilder.setNegativeButton(R.string.confirm_button, new DialogClickHandler(3, activity, editText));
                    materialAlertDialogBuilder.setPositiveButton(R.string.cancel_button, null);
                    materialAlertDialogBuilder.buildDialog().show();
                    break;
                }
            case 3:
                int i2 = UserManagementActivity.DEFAULT_VALUE;
                FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                if (firebaseUser == null) {
                    Toast.makeText(activity, R.string.sign_in_first, Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    // With more than one provider, a linked Google sign-in gets an info dialog instead of a reset mail
                    boolean z = false;
                    // The Google check runs only when more than one provider entry is linked, so a
                    // user with a single entry skips the dialog and goes on to the reset mail.
                    if (firebaseUser.getProviderData().size() > 1) {
                        Iterator<? extends UserInfo> it = firebaseUser.getProviderData().iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            } else if ("google.com".equals(it.next().getProviderId())) {
                                z = true;
                                break;
                            }
                        }
                        if (z) {
                            AlertDialogBuilder builder = new AlertDialogBuilder(activity);
                            builder.setMessageRes(R.string.google_account_reset_message);
                            builder.setTitleRes(R.string.google_account_reset_title);
                            builder.setNegativeButton(R.string.ok_button, null);
                            builder.show2();
                            break;
                        }
                    }
                    // A missing email falls back to the local preference stored under email_ plus
                    // the active uid; uid abc, for example, reads key email_abc, which defaults to
                    // empty.
                    String email = firebaseUser.getEmail();
                    if (email == null || email.isEmpty()) {
                        UserManager managerVar = activity.profileStore;
                        email = ((SharedPreferences) managerVar.target).getString("email_" + managerVar.getActiveUid(), "");
                    }
                    if (email == null || email.isEmpty()) {
                        Toast.makeText(activity, R.string.reset_no_email, Toast.LENGTH_SHORT).show();
                        break;
                    } else {
                        // Success goes to FirestoreSuccessListener with the address, and failure
                        // goes to ReportFailureListener with code 5.
                        FirebaseAuth.getInstance().sendPasswordResetEmail(email).addOnSuccessListener(new FirestoreSuccessListener(activity, email)).addOnFailureListener(new ReportFailureListener(activity, 5));
                        break;
                    }
                }
            default:
                int i3 = UserManagementActivity.DEFAULT_VALUE;
                AlertDialogBuilder materialAlertDialogBuilder2 = new AlertDialogBuilder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert);
                materialAlertDialogBuilder2.setMessageRes(R.string.logout_message);
                materialAlertDialogBuilder2.setTitleRes(R.string.logout_title);
                // The logout confirm goes through the negative slot to DialogClickListener code 3,
                // and cancel has no listener.
                materialAlertDialogBuilder2.setNegativeButton(R.string.confirm_button, new DialogClickListener(activity, 3));
                materialAlertDialogBuilder2.setPositiveButton(R.string.cancel_button, null);
                materialAlertDialogBuilder2.show2();
                break;
        }
    }
}
