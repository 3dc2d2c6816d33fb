/*
 * Shows an embedded market page in a WebView, with a progress bar that the chrome client can
 * update while the page loads. Link handling goes to LinkWebViewClient and progress to
 * ProgressChromeClient, each built with this activity and mode 1. The back key steps through the
 * page history before it closes the screen. onDestroy takes the WebView apart and sets the field
 * to null.
 */
package com.brilara.sleeptuning;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class MarketWebActivity extends BaseActivity {

    // No intent flags: the back action only steps back or closes.
    public static final int defaultFlags = 0;

    public WebView webView;
    public ProgressBar progressBar;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_web);

        View backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new ActionClickListener(this, 8));

        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.marketWebView);

        // The dark colour is painted behind the page until its content draws.
        webView.setBackgroundColor(0xFF0B1422);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // In compatibility mode WebView decides case by case whether an HTTPS page may load HTTP
        // subresources, instead of blocking all of them.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        webView.setWebViewClient(new LinkWebViewClient(this, 1));
        webView.setWebChromeClient(new ProgressChromeClient(this, 1));

        String marketUrl = "https://shop.example/market?embed=app";
        webView.loadUrl(marketUrl);
    }

    @Override
    public final void onBackPressed() {
        // The field is null after onDestroy, so the check keeps a late back press from
        // dereferencing it.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public final void onDestroy() {
        if (webView != null) {
            // The clients are detached before destroy(), so no callback reaches an activity that
            // is finishing.
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
        // The superclass teardown runs only after the WebView is released.
        super.onDestroy();
    }
}
