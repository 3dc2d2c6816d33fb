/*
 * Handles the result of a Firestore user query. When documents match, it copies the chosen
 * document's id, name and email into the UserManager, saves them back to Firestore and completes
 * the callback. When none match, it hands account creation, along with the callback, to
 * createAccount.
 */
package com.brilara.sleeptuning;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.util.Iterator;

import callbacks.UserQueryCallback;

public final class UserLookupSuccessListener implements OnSuccessListener {
    public final UserManager sessionManager;
    public final String email;
    public final String pairingCode;
    public final UserQueryCallback callback;
    public final String fallbackId;

    public UserLookupSuccessListener(
            UserQueryCallback userQueryCallback,
            UserManager sessionManager,
            FirebaseFirestore firebaseFirestore,
            String email,
            String pairingCode,
            String fallbackId
    ) {
        this.sessionManager = sessionManager;
        this.email = email;
        this.pairingCode = pairingCode;
        this.callback = userQueryCallback;
        this.fallbackId = fallbackId;
    }

    @Override
    public final void onSuccess(Object obj) {
        com.google.firebase.firestore.QuerySnapshot querySnapshot = (com.google.firebase.firestore.QuerySnapshot) obj;
        UserManager sessionManager = this.sessionManager;
        boolean isEmpty = querySnapshot.isEmpty();
        UserQueryCallback userQueryCallback = this.callback;
        String str = this.email;
        String str2 = this.pairingCode;
        if (!isEmpty) {
            // Prefer the first document that carries an aika_id
            com.google.firebase.firestore.QueryDocumentSnapshot queryDocumentSnapshot = null;
            Iterator<QueryDocumentSnapshot> it = querySnapshot.iterator();
            while (true) {
                if (it.hasNext()) {
                    QueryDocumentSnapshot next = it.next();
                    if (next.contains("aika_id") && next.getString("aika_id") != null) {
                        queryDocumentSnapshot = next;
                        break;
                    }
                } else {
                    break;
                }
            }
            // With no document holding a non-null aika_id, the first result is used; the list
            // cannot be empty here because isEmpty was false.
            if (queryDocumentSnapshot == null) {
                queryDocumentSnapshot = (com.google.firebase.firestore.QueryDocumentSnapshot) querySnapshot.getDocuments().get(0);
            }
            String string = queryDocumentSnapshot.contains("aika_id") ? queryDocumentSnapshot.getString("aika_id") : null;
            String string2 = queryDocumentSnapshot.contains("name") ? queryDocumentSnapshot.getString("name") : null;
            // The document's email replaces the one used for the query whenever the field exists,
            // even if its value is null.
            if (queryDocumentSnapshot.contains("email")) {
                str = queryDocumentSnapshot.getString("email");
            }
            // Each value is stored locally only when non-null, so a missing field leaves the
            // UserManager's existing value untouched.
            if (string != null) {
                sessionManager.setStoredId(string);
            }
            if (string2 != null) {
                sessionManager.setNickname(string2);
            }
            if (str != null) {
                sessionManager.setEmail(str);
            }
            // The Firestore save runs regardless, with the pairing code and whatever values were
            // found, nulls included.
            UserManager.saveUserToFirestore(str2, str, string2, string);
            if (string == null) {
                str2.substring(str2.length() - 6).toUpperCase();
            }
            userQueryCallback.onComplete();
        } else {
            // No match: the fallback id goes to createAccount together with the pairing code,
            // query email and callback.
            sessionManager.createAccount(str2, str, this.fallbackId, userQueryCallback);
        }
    }
}
