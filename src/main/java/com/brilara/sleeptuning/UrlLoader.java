/*
 * Runnable that loads a fixed URL into a WebView when it runs; every kind does the same load.
 */
package com.brilara.sleeptuning;

import android.webkit.WebView;

public final class UrlLoader implements Runnable {
    public final int kind;
    public final WebView webView;
    public final String url;

    public UrlLoader(WebView view, String url, int kind) {
        this.kind = kind;
        this.webView = view;
        this.url = url;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // WebView calls must come from the thread that created the view, so this must run
                // on that thread, usually the main thread.
                webView.loadUrl(url);
                return;
            case 1:
                webView.loadUrl(url);
                return;
            case 2:
                webView.loadUrl(url);
                return;
            case 3:
                webView.loadUrl(url);
                return;
            default:
                webView.loadUrl(url);
                return;
        }
    }
}
