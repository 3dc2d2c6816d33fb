// Stand-in for the load callback of androidx.emoji2's EmojiCompatInitializer: reports a failure to
// the waiting loader and shuts the loading executor down once loading has ended.
package app.emoji;

import androidx.emoji2.text.EmojiCompat;

import java.util.concurrent.ThreadPoolExecutor;

import app.support.LoaderSupport;

public final class LoadCallback extends EmojiCompat.InitCallback {
    public final LoaderSupport owner;
    public final ThreadPoolExecutor executor;

    public LoadCallback(LoaderSupport owner, ThreadPoolExecutor executor) {
        this.owner = owner;
        this.executor = executor;
    }

    @Override
    public void onInitialized() {
        executor.shutdown();
    }

    @Override
    public void onFailed(Throwable throwable) {
        owner.onFailed(throwable);
        executor.shutdown();
    }
}
