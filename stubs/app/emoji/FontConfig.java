// Stand-in for androidx.emoji2's EmojiCompat.Config as the merged switch reads it: its metadata loader.
package app.emoji;

public final class FontConfig {
    public final Object metadataLoader;

    public FontConfig(Object metadataLoader) {
        this.metadataLoader = metadataLoader;
    }
}
