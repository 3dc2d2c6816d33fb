/*
 * Builds the portal screen in code: a full-size WebView below a 48dp top strip that holds a back
 * arrow, with a thin indeterminate progress bar laid over the top edge of the page. Each subclass
 * fixes the two kind codes and the page URL through the constructor, and onCreate reads them only
 * once, when it chooses how the first load happens. backListener is the one hook a subclass may
 * override. A back press walks the WebView history before it closes the screen. onDestroy tears
 * the WebView down and clears the field, so a late token callback finds it null.
 */
package com.brilara.sleeptuning;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * A partner portal page in a WebView (NexusActivity, OpenPlatformActivity, ResearchActivity).
 * Signed in, the Firebase ID token is fetched and WebPageLoadListener (the portal's kind) hands it
 * to an SsoWebViewClient, which signs on at the SSO back end and then loads the portal page.
 * Signed out, the page loads without sign-on. The progress bar hides when the page has finished.
 */
public abstract class PortalActivity extends BaseActivity {

    public static final int DEFAULT_FLAG = 0;

    public WebView webView;
    public ProgressBar progressBar;

    /**
     * signOnKind goes only to WebPageLoadListener and progressKind only to ProgressWebViewClient;
     * the two are chosen independently by the subclass.
     */
    private final int signOnKind;
    private final int progressKind;
    private final String pageUrl;

    protected PortalActivity(int signOnKind, int progressKind, String pageUrl) {
        this.signOnKind = signOnKind;
        this.progressKind = progressKind;
        this.pageUrl = pageUrl;
    }

    /**
     * Converts density-independent pixels to pixels and rounds the result, e.g. 48 at density 2.75
     * gives 132.
     */
    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** What the back arrow at the top does: close the portal. */
    protected View.OnClickListener backListener() {
        return v -> finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0B1422);

        webView = new WebView(this);
        webView.setBackgroundColor(0xFF0B1422);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The 48dp top margin matches the back button's height, so the page starts below the arrow
        // strip.
        webParams.topMargin = dp(48);
        root.addView(webView, webParams);

        TextView backButton = new TextView(this);
        backButton.setText("\u2190");
        backButton.setTextColor(Color.WHITE);
        backButton.setTextSize(20);
        backButton.setGravity(Gravity.CENTER);
        // backListener is read once here, so an override takes effect when the view is built and
        // not later.
        backButton.setOnClickListener(backListener());
        root.addView(backButton, new FrameLayout.LayoutParams(dp(48), dp(48)));

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        // -1 is MATCH_PARENT, so the bar spans the full width; its 48dp margin puts it over the
        // top edge of the WebView.
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(-1, dp(4));
        barParams.topMargin = dp(48);
        root.addView(progressBar, barParams);

        setContentView(root);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            // With false, Firebase returns the cached token unless it has expired; if the token
            // cannot be obtained, the failure path loads the page without sign-on.
            user.getIdToken(false).addOnSuccessListener(
                    new WebPageLoadListener(this, user, progressBar, webView, signOnKind))
                    .addOnFailureListener(e -> {
                        // The token may arrive after onDestroy has cleared webView; the null check
                        // then skips the load.
                        if (webView != null) {
                            webView.setWebViewClient(new ProgressWebViewClient(progressBar, progressKind));
                            webView.loadUrl(pageUrl);
                        }
                    });
        } else {
            webView.setWebViewClient(new ProgressWebViewClient(progressBar, progressKind));
            webView.loadUrl(pageUrl);
        }
    }

    @Override
    public final void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public final void onDestroy() {
        // Stopping the load before destroy keeps pending page callbacks from running into a
        // destroyed view.
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
