/*
 * Dispatches profile-screen taps by a fixed action code. Each row gets its own instance for View
 * clicks, and a row that opens a dialog creates a second instance with the same code as the
 * dialog's listener, so onClick(DialogInterface, int) carries out the confirmed step. Navigation
 * codes start activities. Appearance and language open single-choice dialogs, preselected from the
 * current setting. The account row copies the UID and then asks what to do. Clear and export both
 * work on the reports folder under the app's external files. Code 14 opens the messages screen;
 * any code that no case matches, 13 included, runs the export.
 */
package com.brilara.sleeptuning;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.handlers.DialogClickHandler;
import app.ui.AppHelper;

/**
 * Menu rows of the profile screen; action is the row's code set in ProfileActivity.onCreate:
 * 0 back, 1 appearance, 2 privacy, 3 about, 4 help, 5 devices, 6 language, 7 feedback, 8 rate
 * app, 9 account line (UID), 10 guest card, 11 member card, 12 clear records, 13 export data.
 * Rows that ask first (1, 9, 12) reuse the same code as their dialog's button listener.
 */
public final class ProfileMenuClickListener implements View.OnClickListener, DialogInterface.OnClickListener {

    public final ProfileActivity activity;
    /**
     * Selects the branch in both onClick methods; the same value must mean the same row in each.
     */
    public final int action;

    public ProfileMenuClickListener(ProfileActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        ProfileActivity activity = this.activity;
        switch (this.action) {
            case 0:
                activity.finish();
                return;
            case 1: {
                // The order matches the dialog answer handled in onClick(DialogInterface, int).
                String[] modes = {activity.getString(R.string.appearance_system),
                        activity.getString(R.string.appearance_dark), activity.getString(R.string.appearance_light)};
                int mode = AppCompatDelegate.getDefaultNightMode();
                // MODE_NIGHT_YES preselects index 1 (dark), MODE_NIGHT_NO index 2 (light), and any
                // other mode, such as follow-system or unspecified, index 0 (system).
                int checked = mode == AppCompatDelegate.MODE_NIGHT_YES ? 1 : mode == AppCompatDelegate.MODE_NIGHT_NO ? 2 : 0;
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.appearance_title)
                        .setSingleChoiceItems(modes, checked, new ProfileMenuClickListener(activity, 1))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return;
            }
            case 2:
                activity.startActivity(new Intent(activity, AboutPrivacyActivity.class).putExtra("page", "privacy"));
                return;
            case 3:
                activity.startActivity(new Intent(activity, AboutPrivacyActivity.class).putExtra("page", "about"));
                return;
            case 4:
            case 7:
                // Help and feedback share the support screen: its site button and feedback box.
                activity.startActivity(new Intent(activity, SupportActivity.class));
                return;
            case 5:
                activity.startActivity(new Intent(activity, DeviceManagementActivity.class));
                return;
            case 14:
                activity.startActivity(new Intent(activity, MessagesActivity.class));
                return;
            case 6: {
                String current = AppHelper.getSavedLanguage(activity);
                String[] languages = {"Auto", "English", "中文"};
                // A saved "en" preselects 1 and "zh" preselects 2; anything else, null included,
                // preselects Auto at 0. DialogClickHandler also receives the saved code.
                int checked = "en".equals(current) ? 1 : "zh".equals(current) ? 2 : 0;
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.language_title)
                        .setSingleChoiceItems(languages, checked, new DialogClickHandler(2, activity, current))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return;
            }
            case 8: {
                String pkg = activity.getPackageName();
                try {
                    // The market scheme needs a store app; without one, startActivity throws
                    // ActivityNotFoundException.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
                } catch (ActivityNotFoundException e) {
                    // No store app: the store page opens in a browser instead.
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(activity, R.string.no_app_to_open, Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            }
            case 9: {
                // A guest is sent to sign in instead of seeing the account dialog.
                if (!activity.sessionHelper.isAuthenticated()) {
                    activity.startActivity(new Intent(activity, LoginActivity.class));
                    return;
                }
                String uid = activity.sessionHelper.getUserId();
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // The UID is copied before the dialog shows, so it stays on the clipboard even
                    // if the dialog is cancelled.
                    clipboard.setPrimaryClip(ClipData.newPlainText("UID", uid));
                }
                // The account dialog: sign out, or delete the account after a second confirmation.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.account)
                        .setMessage(String.format(Locale.getDefault(), activity.getString(R.string.profile_uid_format), uid))
                        .setPositiveButton(R.string.profile_logout, new ProfileMenuClickListener(activity, 9))
                        .setNegativeButton(R.string.delete_account, new ProfileDeleteClickListener(activity, 0))
                        .setNeutralButton(android.R.string.cancel, null)
                        .show();
                return;
            }
            case 10:
                activity.startActivity(new Intent(activity, LoginActivity.class));
                return;
            case 11:
                activity.startActivity(new Intent(activity, UserManagementActivity.class));
                return;
            case 12:
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.clear_records_title)
                        .setMessage(R.string.clear_records_message)
                        .setPositiveButton(R.string.delete, new ProfileMenuClickListener(activity, 12))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return;
            default:
                // Reached by code 13 and by any other code that no case matches.
                exportRecords(activity);
                return;
        }
    }

    /** The answer of a dialog opened by onClick(View) under the same action code. */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ProfileActivity activity = this.activity;
        switch (this.action) {
            case 1: {
                // Single-choice items do not close the dialog by themselves, so it is dismissed
                // here.
                dialog.dismiss();
                // Maps the index back in the order of the modes array: 1 dark, 2 light, anything
                // else follows the system.
                int mode = which == 1 ? AppCompatDelegate.MODE_NIGHT_YES
                        : which == 2 ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
                AppCompatDelegate.setDefaultNightMode(mode);
                return;
            }
            case 9:
                activity.logout(activity.getString(R.string.profile_logged_out));
                return;
            case 12: {
                int deleted = 0;
                // listFiles returns null when the folder is missing or is not a directory; the
                // toast then reports 0.
                File[] files = reportsDir(activity).listFiles();
                if (files != null) {
                    for (File f : files) {
                        // Only regular files count, and a failed delete is not counted;
                        // subdirectories stay. For example, 3 files with one failed delete report
                        // 2.
                        if (f.isFile() && f.delete()) {
                            deleted++;
                        }
                    }
                }
                Toast.makeText(activity, activity.getString(R.string.clear_records_done, deleted), Toast.LENGTH_SHORT).show();
                return;
            }
            default:
                // Dialog answers for codes without a dialog branch are ignored.
                return;
        }
    }

    /** Local sleep reports, as ReportCenterActivity and ReportArchiveActivity keep them. */
    private static File reportsDir(Context context) {
        return new File(context.getExternalFilesDir(null), "reports");
    }

    /** Writes every local report JSON into one export file under Documents and names it. */
    private static void exportRecords(ProfileActivity activity) {
        File[] files = reportsDir(activity).listFiles();
        JSONArray reports = new JSONArray();
        if (files != null) {
            for (File f : files) {
                // Only files ending in .json go into the export.
                if (!f.isFile() || !f.getName().endsWith(".json")) {
                    continue;
                }
                try {
                    String text = new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                    // JSONObject throws on text that is not an object; the catch is per file, so
                    // the other files are still exported.
                    reports.put(new JSONObject(text));
                } catch (Exception e) {
                    // A file that is not a JSON object is left out of the export.
                }
            }
        }
        // Nothing readable means no export file is written.
        if (reports.length() == 0) {
            Toast.makeText(activity, R.string.export_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        // Locale.US keeps the timestamp in ASCII digits; two exports in the same second get the
        // same name, and the later one overwrites the earlier.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File out = new File(dir, "AikaExport_" + stamp + ".json");
        try {
            JSONObject export = new JSONObject();
            export.put("uid", activity.sessionHelper.getUserId());
            export.put("nickname", activity.sessionHelper.getNickname());
            // Export time in epoch milliseconds.
            export.put("exportedAt", System.currentTimeMillis());
            export.put("reports", reports);
            if (dir != null) {
                // Creates the Documents folder on the first export.
                dir.mkdirs();
            }
            try (FileOutputStream os = new FileOutputStream(out)) {
                // Pretty-printed with an indent of 2 and written as UTF-8.
                os.write(export.toString(2).getBytes(StandardCharsets.UTF_8));
            }
            Toast.makeText(activity, activity.getString(R.string.export_done, out.getAbsolutePath()), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Any failure while building or writing the export shows the exception message instead
            // of a path.
            Toast.makeText(activity, activity.getString(R.string.export_failed, e.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }
}
