/*
 * Handles the record screen's two buttons. Kind 0 saves an experience post: it prepends the post
 * to the list loaded from shared preferences and writes the whole list back as JSON. It then
 * counts stored posts with the same outcome key to pick a feedback message, fades the save button
 * out and the skip button in, and hides the keyboard. Any other kind opens the status feed and
 * finishes this activity.
 */
package com.brilara.sleeptuning;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import util.ErrorLogger;
import app.task.TaskRunnable;

import java.util.List;

public final class RecordSaveClickListener implements View.OnClickListener {

    public final int kind;
    public final RecordActivity activity;

    public RecordSaveClickListener(RecordActivity activity, int k) {
        this.kind = k;
        this.activity = activity;
    }


    @Override
    public final void onClick(View view) {
        RecordActivity activity = this.activity;
        switch (this.kind) {
            case 0: {
                String postText = ErrorLogger.getTrimmedText(activity.inputField);
                // Empty trimmed text or a selectedIndex below zero makes the tap do nothing;
                // selectedIndex must also be a valid index into RecordData.STATE_KEYS.
                if (!postText.isEmpty() && activity.selectedIndex >= 0) {
                    SessionRecord post = new SessionRecord();
                    // Start and end get the same timestamp, and fileName holds the outcome key
                    // rather than the text, which the count below matches on.
                    post.endMillis = post.startMillis = System.currentTimeMillis();
                    post.deviceSn = activity.countLabel.getText().toString();
                    post.sessionDate = postText;
                    int idx = activity.selectedIndex;
                    String outcomeKey = RecordData.STATE_KEYS[idx];
                    post.fileName = outcomeKey;
                    List<SessionRecord> allPosts = RecordData.loadPosts(activity);
                    // Index 0 puts the newest post first in the saved list.
                    allPosts.add(0, post);

                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background.
                    activity.getApplicationContext().getSharedPreferences(
                            "aika_experience_posts",
                            Context.MODE_PRIVATE
                    ).edit().putString(
                            "posts_json",
                            RecordData.GSON.toJson(allPosts)
                    ).apply();

                    allPosts.size();
                    allPosts.size();
                    int sameOutcomeCount = 0;
                    String keyToMatch = post.fileName;

                    for (SessionRecord existingPost : RecordData.loadPosts(activity)) {
                        String existingKey = existingPost.fileName;
                        if (keyToMatch != null && keyToMatch.equals(existingKey)) {
                            sameOutcomeCount += 1;
                        }
                    }

                    String feedbackText;
                    // A count of 0 or 1 selects the first-time message; a larger count, say 3,
                    // becomes the format argument of the repeat message.
                    if (sameOutcomeCount <= 1) {
                        feedbackText = activity.getString(R.string.record_feedback_first);
                    } else {
                        int capturedCount = sameOutcomeCount;
                        feedbackText = activity.getString(R.string.record_feedback_repeat, capturedCount);
                    }

                    activity.feedbackLabel.setText(feedbackText);
                    activity.feedbackLabel.animate()
                            .alpha(1.0f)
                            .setDuration(500L)
                            .start();

                    // Disabling before the 300 ms fade stops a second tap from saving a duplicate
                    // post.
                    activity.saveButton.setEnabled(false);
                    activity.saveButton.animate().alpha(0.0f).setDuration(300L).withEndAction(new TaskRunnable(activity, 20)).start();


                    // The skip button's fade waits 300 ms, the length of the save button's
                    // fade-out.
                    activity.skipButton.setVisibility(View.VISIBLE);
                    activity.skipButton.animate()
                            .alpha(1.0f)
                            .setStartDelay(300L)
                            .setDuration(500L)
                            .start();

                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // getSystemService may return null, and then the keyboard is left as is.
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(activity.inputField.getWindowToken(), 0);
                    }
                }

                return;
            }

            default: {
                int unset = RecordActivity.UNSET;
                activity.startActivity(new Intent(activity, StatusFeedActivity.class));
                activity.finish();
            }
        }
    }
}
