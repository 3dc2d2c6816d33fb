package callbacks;

import android.content.Intent;
import android.util.Log;

import androidx.activity.result.ActivityResultCallback;

import com.brilara.sleeptuning.LoginActivity;
import com.brilara.sleeptuning.OnboardingActivity;

import java.util.Map;

/**
 * Receives the result of a batch permission request made through the Activity Result API. kind
 * picks the screen that asked: 10 is OnboardingActivity, which continues to login whatever was
 * granted, as the notification bridge does.
 */
public final class BatchResultCallback implements ActivityResultCallback<Map<String, Boolean>> {
    public final Object activity;
    public final int kind;

    public BatchResultCallback(Object activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onActivityResult(Map<String, Boolean> result) {
        switch (kind) {
            default: {
                OnboardingActivity onboarding = (OnboardingActivity) activity;
                int granted = 0;
                for (Boolean value : result.values()) {
                    if (Boolean.TRUE.equals(value)) granted++;
                }
                Log.i("Onboarding", "permissions granted " + granted + "/" + result.size());
                // A closed or closing screen does not open login a second time.
                if (onboarding.isFinishing() || onboarding.isDestroyed()) return;
                onboarding.startActivity(new Intent(onboarding, LoginActivity.class));
                onboarding.finish();
                return;
            }
        }
    }
}
