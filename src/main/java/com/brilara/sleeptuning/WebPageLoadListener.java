/*
 * Success callback for Firebase tasks, with kind choosing how the result is used. Kinds 0 and 1,
 * and any kind above 2, receive an ID token result. They fill in a display name and email for the
 * signed-in user, install an SsoWebViewClient on the WebView and ask it to open its portal page,
 * passing a SwitchRunnable with the activity and progress bar. Kind 2 receives a Firestore query
 * result and adds at most one parsed product to a shared list. It also counts down a shared
 * counter and hands the list to a BatchCollector when the count reaches zero.
 */
package com.brilara.sleeptuning;

import android.content.Context;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import app.handlers.SwitchRunnable;

import java.util.List;

public final class WebPageLoadListener implements OnSuccessListener {
    public final int kind;
    /**
     * Kind 2 reads the slots differently: user holds the result list, progressBar holds the int[]
     * counter and webView holds the BatchCollector.
     */
    public final Object context;
    public final Object user;
    public final Object progressBar;
    public final Object webView;

    public WebPageLoadListener(Object context, Object user, Object progressBar, Object webView, int kind) {
        this.kind = kind;
        this.context = context;
        this.user = user;
        this.progressBar = progressBar;
        this.webView = webView;
    }

    @Override
    public final void onSuccess(Object value) {
        String defaultName = "GuestUser";
        String emptyEmail = "";
        Object webViewRef = this.webView;
        Object progressBarRef = this.progressBar;
        Object userRef = this.user;
        Object contextRef = this.context;
        switch (kind) {
            case 0:
                {
                    GetTokenResult result = (GetTokenResult) value;
                    int defaultFlag = NexusActivity.DEFAULT_FLAG;
                    NexusActivity activity = (NexusActivity) contextRef;
                    activity.getClass();
                    String token = result.getToken();
                    FirebaseUser firebaseUser = (FirebaseUser) userRef;
                    String uid = firebaseUser.getUid();
                    // A missing display name becomes GuestUser and a missing email becomes an
                    // empty string, so the client never receives null for either one.
                    String name = firebaseUser.getDisplayName() != null ? firebaseUser.getDisplayName() : defaultName;
                    String email = firebaseUser.getEmail() != null ? firebaseUser.getEmail() : emptyEmail;
                    // The client is given a SwitchRunnable built with code 17, the activity and
                    // the progress bar; the other token branches use codes 18 and 22 in the same
                    // way.
                    SsoWebViewClient client = new SsoWebViewClient(uid, token, name, email, new SwitchRunnable(17, activity, (ProgressBar) progressBarRef));
                    WebView view = (WebView) webViewRef;
                    // The client is installed before requestSso, so the page it requests is
                    // handled by this client from the start.
                    view.setWebViewClient(client);
                    client.requestSso(view, "https://www.portal.example/nexus");
                    return;
                }
            case 1:
                {
                    GetTokenResult result = (GetTokenResult) value;
                    int defaultFlag = OpenPlatformActivity.DEFAULT_FLAG;
                    OpenPlatformActivity activity = (OpenPlatformActivity) contextRef;
                    activity.getClass();
                    String token = result.getToken();
                    FirebaseUser firebaseUser = (FirebaseUser) userRef;
                    String uid = firebaseUser.getUid();
                    String name = firebaseUser.getDisplayName() != null ? firebaseUser.getDisplayName() : defaultName;
                    String email = firebaseUser.getEmail() != null ? firebaseUser.getEmail() : emptyEmail;
                    SsoWebViewClient client = new SsoWebViewClient(uid, token, name, email, new SwitchRunnable(18, activity, (ProgressBar) progressBarRef));
                    WebView view = (WebView) webViewRef;
                    view.setWebViewClient(client);
                    client.requestSso(view, "https://www.portal.example/open-platform");
                    return;
                }
            case 2:
                {
                    QuerySnapshot snapshot = (QuerySnapshot) value;
                    ProductPoolRepository repository = (ProductPoolRepository) contextRef;
                    repository.getClass();
                    DocumentSnapshot document;
                    // Only the first document of the query is considered; an empty result leaves
                    // nothing to add.
                    if (snapshot.isEmpty()) {
                        document = null;
                    } else {
                        document = (DocumentSnapshot) snapshot.getDocuments().get(0);
                    }
                    List list = (List) userRef;
                    // Documents that are missing, or whose productType is backend_component, are
                    // skipped, and a null from parseProduct is skipped too.
                    if (document != null && document.exists()
                            && !"backend_component".equals(document.getString("productType"))) {
                        ProductItem item = repository.parseProduct(document);
                        if (item != null) {
                            // When parsing leaves productId null, it falls back to the document's
                            // product_id field.
                            if (item.productId == null) {
                                item.productId = document.getString("product_id");
                            }
                            list.add(item);
                        }
                    }
                    // Shared countdown of pending queries; the last one hands over the collected list.
                    int[] counter = (int[]) progressBarRef;
                    // The counter drops even for skipped documents. With three queries and the
                    // counter starting at 3, the third success brings it to 0, and collectBatch
                    // runs once with everything gathered.
                    if (--counter[0] == 0) {
                        ((BatchCollector) webViewRef).collectBatch(list);
                    }
                    return;
                }
            default:
                {
                    GetTokenResult result = (GetTokenResult) value;
                    int defaultFlag = ResearchActivity.DEFAULT_FLAG;
                    Context context = (ResearchActivity) contextRef;
                    context.getClass();
                    String token = result.getToken();
                    FirebaseUser firebaseUser = (FirebaseUser) userRef;
                    String uid = firebaseUser.getUid();
                    // This branch falls back to the default_display_name string resource instead
                    // of GuestUser.
                    String name = firebaseUser.getDisplayName() != null ? firebaseUser.getDisplayName() : context.getString(R.string.default_display_name);
                    String email = firebaseUser.getEmail() != null ? firebaseUser.getEmail() : emptyEmail;
                    SsoWebViewClient client = new SsoWebViewClient(uid, token, name, email, new SwitchRunnable(22, context, (ProgressBar) progressBarRef));
                    WebView view = (WebView) webViewRef;
                    view.setWebViewClient(client);
                    client.requestSso(view, "https://www.portal.example/research");
                    return;
                }
        }
    }
}
