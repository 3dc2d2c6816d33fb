// Stand-in for androidx.core ResourcesCompat.FontCallback's delivery step as the merged switches
// (app/compat/TaskRunnable case 8, app/handlers/SwitchRunnable) call it.
package app.fonts;

import android.graphics.Typeface;

public interface FontRequestCallback {
    void onTypefaceLoaded(Typeface typeface);
}
