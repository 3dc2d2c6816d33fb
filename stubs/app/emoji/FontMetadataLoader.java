// Stand-in for androidx.emoji2's FontRequestMetadataLoader (package-private): loads the default
// downloadable emoji font through the public FontRequestEmojiCompatConfig.
package app.emoji;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;

import java.util.concurrent.ThreadPoolExecutor;

public final class FontMetadataLoader implements MetadataLoader {
    public final Object lock = new Object();
    public ThreadPoolExecutor executor;
    public final FontRequestEmojiCompatConfig config;

    public FontMetadataLoader(FontRequestEmojiCompatConfig config) {
        this.config = config;
    }

    @Override
    public void load(LoadCallback callback) {
        synchronized (lock) {
            if (executor != null) {
                config.setLoadingExecutor(executor);
            }
        }
        config.registerInitCallback(callback);
        // Unlike emoji2's loader, which fetches the font itself, this just calls EmojiCompat.init.
        EmojiCompat.init(config);
    }
}
