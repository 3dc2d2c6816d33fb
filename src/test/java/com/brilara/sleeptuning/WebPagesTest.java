/*
 * Covers the app's WebView screens. Signed in, the three partner portals post a sign-on to the
 * BackendServer through SsoWebViewClient before loading their page. The shop page keeps https
 * links inside and hands other schemes to an ACTION_VIEW intent, and the privacy and about pages
 * load from assets. request builds a fixed main-frame GET request for calling
 * shouldOverrideUrlLoading directly. findWebView and findProgressBar search the view tree
 * depth-first. Every test starts signed out, and tearDown signs out, stops any back end started
 * and clears its URL property.
 */
package com.brilara.sleeptuning;

import static com.brilara.sleeptuning.CommunityTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.backend.BackendServer;

/** The partner portals with sign-on, the shop page and the local privacy/about pages. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private BackendServer backend;

  @Before
  public void signedOut() {
    FirebaseAuth.getInstance().signOut();
  }

  @After
  public void tearDown() {
    FirebaseAuth.getInstance().signOut();
    if (backend != null) backend.stop();
    System.clearProperty(BackendServer.URL_PROPERTY);
  }

  /**
   * Only the URL varies; the request is always a main-frame GET with a gesture, no redirect and no
   * headers.
   */
  static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  @Test
  public void portalsSignOnAtTheBackEndThenLoadTheirPage() throws Exception {
    backend = BackendServer.startAndPointApp(0);
    // The returned uid is the key for reading the back end's sign-on session below.
    String uid = signIn("portal-user");
    Object[][] portals = {
        {NexusActivity.class, "https://www.portal.example/nexus"},
        {OpenPlatformActivity.class, "https://www.portal.example/open-platform"},
        {ResearchActivity.class, "https://www.portal.example/research"}};
    for (Object[] portal : portals) {
      // The portal table holds Objects, so the class needs an unchecked cast before Robolectric
      // can build it.
      @SuppressWarnings("unchecked")
      BaseActivity activity = Robolectric.buildActivity((Class<? extends BaseActivity>) portal[0]).setup().get();
      WebView web = findWebView(activity.getWindow().getDecorView());
      SsoWebViewClient sso = (SsoWebViewClient) shadowOf(web).getWebViewClient();
      // The sign-on request runs on OkHttp's dispatcher: let it finish, then run what it posted.
      ExecutorService calls = sso.client.dispatcher().executorService();
      // Shutdown accepts no new calls, and awaitTermination waits for the running sign-on call. If
      // it is still running after 10 s, awaitTermination returns false and the assertion fails.
      // Idling the main looper afterwards runs the page load the callback posted.
      calls.shutdown();
      assertTrue(calls.awaitTermination(10, TimeUnit.SECONDS));
      shadowOf(Looper.getMainLooper()).idle();
      // The portal page is loaded only after the sign-on has completed.
      assertEquals(portal[1], shadowOf(web).getLastLoadedUrl());

      JsonObject signedOn = backend.ssoSession(uid);
      assertEquals(uid, signedOn.get("uid").getAsString());
      // The stored session must start with "sso." followed by the uid.
      assertTrue(signedOn.get("session").getAsString().startsWith("sso." + uid));

      View bar = findProgressBar(activity.getWindow().getDecorView());
      assertEquals(View.VISIBLE, bar.getVisibility());
      // onPageFinished is called by hand here, and it must hide the progress bar that stayed
      // visible during sign-on.
      sso.onPageFinished(web, (String) portal[1]);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(View.GONE, bar.getVisibility());
    }
  }

  @Test
  public void signedOutPortalLoadsWithoutSignOn() {
    // Because of the @Before sign-out, the portal uses a plain client and loads its URL with no
    // sign-on.
    NexusActivity nexus = Robolectric.buildActivity(NexusActivity.class).setup().get();
    assertEquals("https://www.portal.example/nexus", shadowOf(nexus.webView).getLastLoadedUrl());
    assertFalse(shadowOf(nexus.webView).getWebViewClient() instanceof SsoWebViewClient);
  }

  @Test
  public void shopPageLoadsInTheAppAndHandsOtherSchemesOut() {
    MarketWebActivity market = Robolectric.buildActivity(MarketWebActivity.class).setup().get();
    assertEquals("https://shop.example/market?embed=app", shadowOf(market.webView).getLastLoadedUrl());
    assertTrue(market.webView.getSettings().getJavaScriptEnabled());

    android.webkit.WebViewClient client = shadowOf(market.webView).getWebViewClient();
    // False means the WebView loads the link itself. True means the app took it, here by starting
    // an ACTION_VIEW intent with the same URL.
    assertFalse(client.shouldOverrideUrlLoading(market.webView, request("https://shop.example/item/7")));
    assertTrue(client.shouldOverrideUrlLoading(market.webView, request("mailto:shop@mail.example")));
    Intent out = shadowOf(market).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, out.getAction());
    assertEquals("mailto:shop@mail.example", out.getDataString());

    // Below 100 the bar is shown with the given progress; at 100 it is hidden.
    shadowOf(market.webView).getWebChromeClient().onProgressChanged(market.webView, 40);
    assertEquals(View.VISIBLE, market.progressBar.getVisibility());
    assertEquals(40, market.progressBar.getProgress());
    shadowOf(market.webView).getWebChromeClient().onProgressChanged(market.webView, 100);
    assertEquals(View.GONE, market.progressBar.getVisibility());

    market.findViewById(R.id.backButton).performClick();
    assertTrue(market.isFinishing());
  }

  @Test
  public void profileRowsOpenTheLocalPrivacyAndAboutPages() throws Exception {
    ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
    profile.findViewById(R.id.row_privacy).performClick();
    // The privacy and about intents are captured in click order, and each one is replayed to
    // AboutPrivacyActivity, which picks its asset from the intent.
    Intent privacy = shadowOf(profile).getNextStartedActivity();
    profile.findViewById(R.id.row_about).performClick();
    Intent about = shadowOf(profile).getNextStartedActivity();

    AboutPrivacyActivity page = Robolectric.buildActivity(AboutPrivacyActivity.class, privacy).setup().get();
    assertEquals("file:///android_asset/privacy.html", shadowOf(page.webView).getLastLoadedUrl());
    try (InputStream in = app.getAssets().open("privacy.html")) {
      assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Privacy policy</h1>"));
    }
    AboutPrivacyActivity aboutPage = Robolectric.buildActivity(AboutPrivacyActivity.class, about).setup().get();
    assertEquals("file:///android_asset/about.html", shadowOf(aboutPage.webView).getLastLoadedUrl());
    assertNotNull(app.getAssets().open("about.html"));

    android.webkit.WebViewClient client = shadowOf(page.webView).getWebViewClient();
    // Asset URLs stay inside the WebView, while https links leave the app through a started intent
    // carrying the same URL.
    assertFalse(client.shouldOverrideUrlLoading(page.webView, request("file:///android_asset/about.html")));
    assertTrue(client.shouldOverrideUrlLoading(page.webView, request("https://www.brilara.example/terms")));
    assertEquals("https://www.brilara.example/terms", shadowOf(page).getNextStartedActivity().getDataString());
  }

  /**
   * Visits children in index order and returns the first WebView found, or null when the tree has
   * none.
   */
  static WebView findWebView(View v) {
    if (v instanceof WebView) return (WebView) v;
    if (v instanceof android.view.ViewGroup) {
      for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
        WebView w = findWebView(((android.view.ViewGroup) v).getChildAt(i));
        if (w != null) return w;
      }
    }
    return null;
  }

  /**
   * Like findWebView: when a layout holds several ProgressBars, the first one in tree order is
   * returned.
   */
  static View findProgressBar(View v) {
    if (v instanceof android.widget.ProgressBar) return v;
    if (v instanceof android.view.ViewGroup) {
      for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
        View w = findProgressBar(((android.view.ViewGroup) v).getChildAt(i));
        if (w != null) return w;
      }
    }
    return null;
  }
}
