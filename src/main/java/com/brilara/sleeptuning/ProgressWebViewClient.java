/*
 * WebView client that hides its progress bar when a page finishes loading; each kind behaves the
 * same.
 */
package com.brilara.sleeptuning;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public final class ProgressWebViewClient extends WebViewClient {
    public final int kind;
    public final ProgressBar bar;

    public ProgressWebViewClient(ProgressBar bar, int kind) {
        super();
        this.kind = kind;
        this.bar = bar;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        switch (kind) {
            case 0:
                {
                    View barView = this.bar;
                    // A null bar is allowed and is simply skipped.
                    if (barView != null) {
                        barView.setVisibility(View.GONE);
                    }
                    return;
                }
            case 1:
                {
                    View barView = this.bar;
                    if (barView != null) {
                        barView.setVisibility(View.GONE);
                    }
                    return;
                }
            default:
                {
                    View barView = this.bar;
                    if (barView != null) {
                        barView.setVisibility(View.GONE);
                    }
                    return;
                }
        }
    }
}
