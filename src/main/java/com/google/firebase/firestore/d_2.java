/*
 * Routes an event callback to one of three handlers chosen by a, with b, c and d holding that
 * handler's arguments. Cases 0 and 1 pass two TaskCompletionSource objects and a Source to
 * DocumentReference.a or Query.b, along with the document or query snapshot. Any other value of a
 * runs a purchase step: b is a BillingFlow, c a product id and d the Activity, and the event value
 * is only cast to Map.
 */
package com.google.firebase.firestore;

import com.android.billingclient.api.ProductDetails;

import android.app.Activity;

import com.brilara.sleeptuning.BillingFlow;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;

public final class d_2 implements EventListener {
    public final int a;
    public final Object b;
    public final Object c;
    public final Object d;

    public d_2(Object obj, Object obj2, Object obj3, int i) {
        this.a = i;
        this.b = obj;
        this.c = obj2;
        this.d = obj3;
    }

    @Override // com.google.firebase.firestore.EventListener
    public final void onEvent(Object obj, FirebaseFirestoreException firebaseFirestoreException) {
        // The casts happen when the event arrives, so an a that does not match the stored objects
        // fails then with ClassCastException.
        switch (this.a) {
            case 0:
                DocumentReference.a((TaskCompletionSource) this.b, (TaskCompletionSource) this.c, (Source) this.d, (DocumentSnapshot) obj, firebaseFirestoreException);
                return;
            case 1:
                Query.b((TaskCompletionSource) this.b, (TaskCompletionSource) this.c, (Source) this.d, (QuerySnapshot) obj, firebaseFirestoreException);
                return;
            default:
                // looks up the requested product and starts the purchase for it
                Map map = (Map) obj;
                BillingFlow billingFlow = (BillingFlow) this.b;
                String str = (String) this.c;
                // productMap must be a HashMap or this cast throws; if the id is null, concat below
                // throws NullPointerException.
                ProductDetails product = (ProductDetails) ((HashMap) billingFlow.productMap).get(str);
                if (product == null) {
                    // When the product is missing, an error is reported and no purchase is
                    // started.
                    billingFlow.reportError("Product not found: ".concat(str));
                    return;
                } else {
                    billingFlow.launchPurchase((Activity) this.d, product);
                    return;
                }
        }
    }
}
