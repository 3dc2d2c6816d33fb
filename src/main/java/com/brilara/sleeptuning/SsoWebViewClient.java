/*
 * Drives a WebView whose navigation is never overridden; after each page finishes, pages from the
 * portal domain get the session token and uid as JavaScript globals plus an aika-auth event.
 * requestSso separately posts the user's uid, username and email, with the token as a bearer
 * header, to the SSO endpoint through OkHttp. The asynchronous response goes to
 * HttpResponseCallback, while an exception while building the request loads the pending URL
 * directly.
 */
package com.brilara.sleeptuning;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import callbacks.HttpResponseCallback;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public final class SsoWebViewClient extends WebViewClient {
    public final OkHttpClient client = new OkHttpClient();
    public final String uid;
    public final String token;
    public final String username;
    public final String email;
    public final Runnable onDone;

    public SsoWebViewClient(String uid, String token, String username, String email, Runnable onDone) {
        this.uid = uid;
        this.token = token;
        this.username = username;
        this.email = email;
        this.onDone = onDone;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return false; // always load in WebView
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // 页面加载完成时注入 token 和 uid 供 JS 读取
        String host = url != null ? Uri.parse(url).getHost() : null;
        // Injection needs a non-empty token and a host equal to the portal domain or ending in a
        // dot plus that domain, so a host that merely ends in the same letters does not match.
        if (token != null && !token.isEmpty() && host != null
                && (host.equals("sleepportal.example") || host.endsWith(".sleepportal.example"))) {
            // Backslashes are doubled before quotes are escaped so the quote escapes are not
            // doubled again: a'b becomes a\'b inside the single-quoted JS string.
            String safeToken = token.replace("\\", "\\\\").replace("'", "\\'");
            String js = "(function(){window.__AIKA_TOKEN__='" + safeToken + "'";
            String safeUid = uid.replace("\\", "\\\\").replace("'", "\\'");
            js += ";window.__AIKA_UID__='" + safeUid + "'";
            // 触发事件通知页面
            js += ";try{window.dispatchEvent(new CustomEvent('aika-auth',{detail:{token:window.__AIKA_TOKEN__,uid:window.__AIKA_UID__}}));}catch(e){}})();";
            view.evaluateJavascript(js, null);
        }
        // onDone runs after every finished page, whether or not anything was injected.
        if (onDone != null) onDone.run();
    }

    public final void requestSso(WebView view, String pendingUrl) {
        try {
            JSONObject root = new JSONObject();
            root.put("uid", uid);
            root.put("username", username);
            root.put("email", email);
            RequestBody body = RequestBody.create(
                    MediaType.parse("application/json"), root.toString());

            Request req = new Request.Builder()
                    .url(app.net.BackendConfig.url("https://sso-backend.example/api/v1/auth/sso"))
                    .addHeader("Authorization", "Bearer " + token)
                    .post(body)
                    .build();

            // enqueue returns at once, and the request runs on OkHttp's own threads.
            client.newCall(req).enqueue(new HttpResponseCallback(28, view, pendingUrl, false));
        } catch (Exception e) {
            Log.e("NexusSSO", "SSO init error", e);
            // view.post runs the loader on the WebView's UI thread.
            view.post(new UrlLoader(view, pendingUrl, 0));
        }
    }
}
