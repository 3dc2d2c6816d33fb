/*
 * Routes link clicks inside a WebView: depending on kind, some URLs load in place and the rest go
 * to another app through a VIEW intent started from the held activity. Returning false from
 * shouldOverrideUrlLoading lets the WebView load the URL itself, and returning true cancels that
 * load.
 */
package com.brilara.sleeptuning;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class LinkWebViewClient extends WebViewClient {
    public final BaseActivity activity;
    public final int kind;

    public LinkWebViewClient(BaseActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        // The activity cast expects AboutPrivacyActivity for kind 0 and MarketWebActivity for any
        // other kind. The cast sits inside the try, so a mismatch is swallowed just like a failed
        // launch.
        switch(this.kind) {
            case 0: {
                // Local pages stay in the WebView; everything else opens externally.
                boolean handled;
                Uri url = webResourceRequest.getUrl();
                if ("file".equals(url.getScheme())) {
                    handled = false;
                } else {
                    try {
                        BaseActivity target = this.activity;
                        Intent intent = new Intent("android.intent.action.VIEW", url);
                        ((AboutPrivacyActivity)target).startActivity(intent);
                    } catch (Exception e) {
                    }

                    // Reported as handled even when the launch threw, so a non-file link never
                    // loads inside the WebView.
                    handled = true;
                }

                return handled;
            }
            default: {
                // Web links stay in the WebView; other schemes open externally.
                Uri url = webResourceRequest.getUrl();
                String scheme = url.getScheme();
                boolean handled;
                // A URL with no scheme fails both tests and is also sent out as an intent.
                if (!"http".equals(scheme) && !"https".equals(scheme)) {
                    try {
                        BaseActivity target = this.activity;
                        ((MarketWebActivity)target).startActivity(new Intent("android.intent.action.VIEW", url));
                    } catch (Exception e) {
                    }

                    handled = true;
                } else {
                    handled = false;
                }

                return handled;
            }
        }
    }
}
