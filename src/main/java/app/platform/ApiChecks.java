package app.platform;

import android.os.Build;

/** Platform level checks. */
public final class ApiChecks {

    private ApiChecks() {}

    /** POST_NOTIFICATIONS is a runtime permission from API 33 (TIRAMISU) on. */
    public static boolean meetsApiRequirement() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }
}
