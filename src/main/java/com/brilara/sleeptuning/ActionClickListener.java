/*
 * Dispatches a view click to one of twenty-three branches chosen by an integer action code fixed
 * at construction, casting the stored target to the type that code expects. Most codes just finish
 * an activity. Others dismiss a dialog or fragment, rebuild a list, refresh a field presenter,
 * step a web view back, stop audio and save the sleep session, or build a floating chat dialog.
 * The caller must pair each code with a target of the matching type, because the cast happens only
 * at click time and a mismatch throws ClassCastException there.
 */
package com.brilara.sleeptuning;

import android.view.Gravity;
import android.text.InputType;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brilara.sleeptuning.cbti.CbtiModulesActivity;
import com.brilara.sleeptuning.cbti.CognitiveReportActivity;
import com.brilara.sleeptuning.cbti.SleepDiaryHistoryActivity;
import com.brilara.sleeptuning.cbti.SleepHygieneActivity;

import fields.InputFieldController;
import fields.PasswordFieldController;
import fields.Presenter;
import policy.SleepPolicy;
import session.SleepSessionRecord;

// Shared click listener; the action code selects what the click does with the target
public final class ActionClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick. Values 0 to 21 each have their own case, and every other
     * value, negative ones included, takes the default branch, which finishes a
     * SleepHygieneActivity.
     */
    public final int action;
    /**
     * Untyped receiver of the action, whose runtime type must match what the chosen case casts it
     * to; for example, action 2 needs a Dialog and action 16 an InputFieldController.
     */
    public final Object target;

    /**
     * Takes the target before the code, so new ActionClickListener(dialog, 2) builds a listener
     * that dismisses that dialog.
     */
    public ActionClickListener(Object obj, int i) {
        this.action = i;
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        Object mode = this.target;
        switch (this.action) {
            case 0:
                int i = AboutPrivacyActivity.DEFAULT_VALUE;
                ((AboutPrivacyActivity) mode).finish();
                return;
            case 1:
                // Floating chat panel anchored at the bottom end of the screen
                Context context = (Activity) mode;
                // The window attributes are edited right after the dialog is created and before
                // setContentView and show, so the position and offsets apply when the dialog first
                // appears.
                Dialog dialog = new Dialog(context, android.R.style.Theme_Material_Dialog_NoActionBar);
                WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
                attributes.gravity = 8388693;
                // Offsets of 16 and 92 dp are converted to pixels, so the gap from the anchored
                // edges stays the same physical size at any screen density.
                attributes.x = UiHelpers.dpToPx(context, 16);
                attributes.y = UiHelpers.dpToPx(context, 92);
                dialog.getWindow().setAttributes(attributes);
                // Clearing the window background leaves only the root layout's rounded
                // GradientDrawable visible, so the 18 dp corners are not framed by the theme's own
                // window background.
                dialog.getWindow().setBackgroundDrawable(null);
                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(Color.parseColor("#0d1a2e"));
                gradientDrawable.setStroke(UiHelpers.dpToPx(context, 1), Color.parseColor("#3300FBFF"));
                gradientDrawable.setCornerRadius((float) UiHelpers.dpToPx(context, 18));
                linearLayout.setBackground(gradientDrawable);
                // Fixed 320 by 480 dp panel; the header and input row wrap their content, and the
                // scroll area takes the remaining height through its weight.
                linearLayout.setLayoutParams(new ViewGroup.LayoutParams(UiHelpers.dpToPx(context, 320), UiHelpers.dpToPx(context, 480)));
                LinearLayout linearLayout2 = new LinearLayout(context);
                linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout2.setPadding(UiHelpers.dpToPx(context, 14), UiHelpers.dpToPx(context, 14), UiHelpers.dpToPx(context, 14), UiHelpers.dpToPx(context, 14));
                linearLayout2.setGravity(Gravity.CENTER_VERTICAL);
                linearLayout2.setBackgroundColor(Color.parseColor("#060f1e"));
                // 8 dp dot drawn by its own GradientDrawable, placed before the title, which then
                // takes the leftover header width with weight 1.
                View view2 = new View(context);
                GradientDrawable gradientDrawable2 = new GradientDrawable();
                gradientDrawable2.setShape(1);
                gradientDrawable2.setColor(Color.parseColor("#00FBFF"));
                view2.setBackground(gradientDrawable2);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(UiHelpers.dpToPx(context, 8), UiHelpers.dpToPx(context, 8));
                layoutParams.rightMargin = UiHelpers.dpToPx(context, 10);
                linearLayout2.addView(view2, layoutParams);
                TextView textView = new TextView(context);
                textView.setText(R.string.coach_chat_title);
                textView.setTextColor(Color.parseColor("#f1f5f9"));
                textView.setTextSize(14.0f);
                textView.setTypeface((Typeface) null, Typeface.BOLD);
                linearLayout2.addView(textView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                TextView textView2 = new TextView(context);
                textView2.setText("✕");
                textView2.setTextColor(Color.parseColor("#475569"));
                textView2.setTextSize(16.0f);
                textView2.setPadding(UiHelpers.dpToPx(context, 4), 0, UiHelpers.dpToPx(context, 4), 0);
                // The close mark reuses this class with code 2 and the dialog as target, so a tap
                // dismisses this same dialog.
                textView2.setOnClickListener(new ActionClickListener(dialog, 2));
                linearLayout2.addView(textView2);
                linearLayout.addView(linearLayout2);
                ScrollView scrollView = new ScrollView(context);
                LinearLayout linearLayout3 = new LinearLayout(context);
                linearLayout3.setOrientation(LinearLayout.VERTICAL);
                linearLayout3.setPadding(UiHelpers.dpToPx(context, 14), UiHelpers.dpToPx(context, 14), UiHelpers.dpToPx(context, 14), UiHelpers.dpToPx(context, 14));
                // linearLayout3 is the message list inside the scroll view; the send listener
                // below gets it, so new entries land in this same list.
                scrollView.addView(linearLayout3);
                // Height 0 with weight 1 lets the scroll area fill whatever the header and input
                // row leave, so long conversations scroll instead of growing the panel.
                linearLayout.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
                // Seeds the conversation with the greeting string before any user input.
                UiHelpers.addChipView(context, linearLayout3, false, context.getString(R.string.coach_chat_greeting));
                LinearLayout linearLayout4 = new LinearLayout(context);
                linearLayout4.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout4.setPadding(UiHelpers.dpToPx(context, 10), UiHelpers.dpToPx(context, 10), UiHelpers.dpToPx(context, 10), UiHelpers.dpToPx(context, 10));
                linearLayout4.setGravity(Gravity.CENTER_VERTICAL);
                EditText editText = new EditText(context);
                editText.setBackgroundColor(Color.parseColor("#060f1e"));
                editText.setTextColor(Color.parseColor("#f1f5f9"));
                editText.setHintTextColor(Color.parseColor("#475569"));
                editText.setHint(context.getString(R.string.coach_chat_input_hint));
                editText.setTextSize(13.0f);
                editText.setPadding(UiHelpers.dpToPx(context, 13), UiHelpers.dpToPx(context, 9), UiHelpers.dpToPx(context, 13), UiHelpers.dpToPx(context, 9));
                // Text input that allows line breaks and is shown with between one and three
                // visible lines.
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                editText.setMinLines(1);
                editText.setMaxLines(3);
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                layoutParams2.rightMargin = UiHelpers.dpToPx(context, 8);
                linearLayout4.addView(editText, layoutParams2);
                TextView textView3 = new TextView(context);
                textView3.setText("➤");
                textView3.setTextColor(Color.parseColor("#020810"));
                textView3.setTextSize(16.0f);
                textView3.setBackgroundColor(Color.parseColor("#00FBFF"));
                textView3.setPadding(UiHelpers.dpToPx(context, 12), UiHelpers.dpToPx(context, 8), UiHelpers.dpToPx(context, 12), UiHelpers.dpToPx(context, 8));
                // The send control delegates to ActionClickListener2 with code 0, passing the
                // context, message list, input field and scroll view so the send handling can
                // reach all four.
                textView3.setOnClickListener(new ActionClickListener2((Object) context, (Object) linearLayout3, (android.widget.TextView) editText, (Object) scrollView, 0));
                linearLayout4.addView(textView3);
                linearLayout.addView(linearLayout4);
                // Content is set only after every child is attached. Nothing is cached, so each
                // click on the opener builds and shows a fresh dialog.
                dialog.setContentView(linearLayout);
                dialog.show();
                return;
            case 2:
                ((Dialog) mode).dismiss();
                return;
            case 3:
                ((ModalController) mode).rebuildList();
                return;
            case 4:
                int i2 = AkpSleepActivity.INITIAL_STATE;
                ((AkpSleepActivity) mode).finish();
                return;
            case 5:
                int i3 = ArticleActivity.DEFAULT_FLAG;
                ((ArticleActivity) mode).finish();
                return;
            case 6:
                AudioModeActivity audioModeActivity = (AudioModeActivity) mode;
                // Removing the countdown callback first keeps the pending countdown from running
                // while the player is torn down and the activity finishes.
                audioModeActivity.handler.removeCallbacks(audioModeActivity.countdown);
                MediaPlayer mediaPlayer = audioModeActivity.mediaPlayer;
                if (mediaPlayer != null) {
                    // stop can throw IllegalStateException when the player was never started or
                    // prepared. The exception is swallowed, so release still runs and the field is
                    // set to null.
                    try {
                        mediaPlayer.stop();
                    } catch (Exception e) {
                    }
                    audioModeActivity.mediaPlayer.release();
                    audioModeActivity.mediaPlayer = null;
                }
                // Reloads the stored session and stamps the played seconds and end time. All five
                // fields are then written back with apply, which commits asynchronously, before
                // the activity finishes.
                SleepSessionRecord loadSession = SleepPolicy.loadSession(audioModeActivity);
                loadSession.playedSec = audioModeActivity.playedSeconds;
                loadSession.endedAt = System.currentTimeMillis();
                SleepPolicy.getPreferences(audioModeActivity).edit().putString("mode", loadSession.mode).putLong("started_at", loadSession.startedAt).putLong("ended_at", loadSession.endedAt).putLong("played_sec", loadSession.playedSec).putBoolean("morning_shown", loadSession.morningShown).apply();
                audioModeActivity.finish();
                // After finishing, moveTaskToBack(true) sends the whole task behind other tasks,
                // so the user does not land on an earlier screen of this app.
                audioModeActivity.moveTaskToBack(true);
                return;
            case 7:
                DeepProActivity deepProActivity = (DeepProActivity) mode;
                boolean z = deepProActivity.bound;
                deepProActivity.finish();
                return;
            case 8:
                int i4 = MarketWebActivity.defaultFlags;
                MarketWebActivity marketWebActivity = (MarketWebActivity) mode;
                WebView webView = marketWebActivity.webView;
                // Acts like a browser back button: pages in the web view are popped first, and the
                // activity finishes only when there is no web view or no history left.
                if (webView != null && webView.canGoBack()) {
                    marketWebActivity.webView.goBack();
                    return;
                } else {
                    marketWebActivity.finish();
                    return;
                }
            case 9:
                int i5 = MessagesActivity.defaultFlags;
                ((MessagesActivity) mode).finish();
                return;
            case 10:
                int i6 = NexusActivity.DEFAULT_FLAG;
                ((NexusActivity) mode).finish();
                return;
            case 11:
                int i7 = NightOwlSleepActivity.INITIAL_STATE;
                ((NightOwlSleepActivity) mode).finish();
                return;
            case 12:
                int i8 = QuickSleepActivity.DEFAULT_MODE;
                ((QuickSleepActivity) mode).finish();
                return;
            case 13:
                int i9 = RelaxSleepActivity.INITIAL_STATE;
                ((RelaxSleepActivity) mode).finish();
                return;
            case 14:
                int i10 = ReportArchiveActivity.DEFAULT_VALUE;
                ((ReportArchiveActivity) mode).finish();
                return;
            case 15:
                ((SleepResultFragment) mode).dismiss();
                return;
            case 16:
                // Clears the text when both the input and its Editable exist, then refreshes the
                // controller; a null input makes the click do nothing at all.
                InputFieldController customInputFieldController = (InputFieldController) mode;
                EditText editText2 = customInputFieldController.input;
                if (editText2 != null) {
                    Editable text = editText2.getText();
                    if (text != null) {
                        text.clear();
                    }
                    customInputFieldController.refresh();
                    return;
                }
                return;
            case 17:
                ((Presenter) mode).refresh();
                return;
            case 18:
                // Toggle password visibility while keeping the cursor position
                PasswordFieldController customPasswordFieldController = (PasswordFieldController) mode;
                TextView textView4 = customPasswordFieldController.passwordView;
                if (textView4 != null) {
                    // The selection end is read before the transformation is swapped and
                    // re-applied afterwards, so the cursor stays where it was; -1 means no
                    // selection, and the restore is then skipped.
                    int selectionEnd = textView4.getSelectionEnd();
                    TextView textView5 = customPasswordFieldController.passwordView;
                    // Any transformation other than password masking, including none, counts as
                    // visible and becomes masked; a masked field is shown in plain text.
                    if (textView5 != null && (textView5.getTransformationMethod() instanceof PasswordTransformationMethod)) {
                        customPasswordFieldController.passwordView.setTransformationMethod(null);
                    } else {
                        customPasswordFieldController.passwordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    if (selectionEnd >= 0) {
                        customPasswordFieldController.passwordView.setSelection(selectionEnd);
                    }
                    customPasswordFieldController.refresh();
                    return;
                }
                return;
            case 19:
                int i11 = CbtiModulesActivity.DEFAULT_POSITION;
                ((CbtiModulesActivity) mode).finish();
                return;
            case 20:
                int i12 = CognitiveReportActivity.DEFAULT_POSITION;
                ((CognitiveReportActivity) mode).finish();
                return;
            case 21:
                int i13 = SleepDiaryHistoryActivity.DEFAULT_VALUE;
                ((SleepDiaryHistoryActivity) mode).finish();
                return;
            default:
                String[] strArr = SleepHygieneActivity.categoryKeys;
                ((SleepHygieneActivity) mode).finish();
                return;
        }
    }
}
