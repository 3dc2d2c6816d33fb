/*
 * Reflects a WebView's load progress in the progress bar of the owning activity, which must match
 * the mode: ArticleActivity for 0, MarketWebActivity for any other value. A null progressBar is
 * skipped in both modes.
 */
package com.brilara.sleeptuning;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/** 按 _mode 显示网页加载进度 */
public final class ProgressChromeClient extends WebChromeClient {
    public final int _mode;
    public final BaseActivity activity;

    public ProgressChromeClient(BaseActivity activity, int mode) { _mode = mode; this.activity = activity; }

    @Override
    public final void onProgressChanged(WebView view, int progress) {
        switch (_mode) {
            case 0: {
                ArticleActivity a = (ArticleActivity) activity;
                if (a.progressBar != null) {
                    // Mode 0 only toggles visibility, visible below 100 and gone at 100, and never
                    // sets a value.
                    a.progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
                }
                break;
            }
            default: { // case 1
                MarketWebActivity a = (MarketWebActivity) activity;
                if (a.progressBar != null) {
                    // At 45 the bar is shown and set to 45. At 100 or more it is hidden without
                    // updating its value.
                    if (progress >= 100) {
                        a.progressBar.setVisibility(View.GONE);
                    } else {
                        a.progressBar.setVisibility(View.VISIBLE);
                        a.progressBar.setProgress(progress);
                    }
                }
                break;
            }
        }
    }
}
