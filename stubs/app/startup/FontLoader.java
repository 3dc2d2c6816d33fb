// Stand-in for androidx.emoji2's EmojiCompatInitializer.BackgroundDefaultLoader (package-private):
// the context the default emoji font is loaded for (app/handlers/SleepTask case 2).
package app.startup;

import android.content.Context;

public final class FontLoader {
    public final Context context;

    public FontLoader(Context context) {
        this.context = context.getApplicationContext();
    }
}
