package com.brilara.sleeptuning;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Shows the app's local privacy policy or about page (assets privacy.html / about.html, chosen by
 * the "page" extra, privacy when absent) in a WebView. Links to other pages open in the browser
 * (LinkWebViewClient kind 0); the back text closes the screen.
 */
public class AboutPrivacyActivity extends BaseActivity {

    public static final int DEFAULT_VALUE = 0;

    public WebView webView;

    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // The asset page for a "page" extra: "about" gives about.html, anything else privacy.html.
    public static String pageUrl(String page) {
        return "file:///android_asset/" + ("about".equals(page) ? "about.html" : "privacy.html");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0B1422);

        webView = new WebView(this);
        webView.setBackgroundColor(0xFF0B1422);
        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);
        webView.setWebViewClient(new LinkWebViewClient(this, 0));
        FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        webParams.topMargin = dp(48);
        root.addView(webView, webParams);

        TextView backButton = new TextView(this);
        backButton.setText("\u2190");
        backButton.setTextColor(Color.WHITE);
        backButton.setTextSize(20);
        backButton.setGravity(Gravity.CENTER);
        backButton.setOnClickListener(new ActionClickListener(this, 0));
        root.addView(backButton, new FrameLayout.LayoutParams(dp(48), dp(48)));

        setContentView(root);
        webView.loadUrl(pageUrl(getIntent().getStringExtra("page")));
    }

    @Override
    public final void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
