// Stand-in for androidx.emoji2's EmojiCompat.MetadataRepoLoader as the merged switch calls it.
package app.emoji;

public interface MetadataLoader {
    void load(LoadCallback callback);
}
