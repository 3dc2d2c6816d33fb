// Stand-in for com.google.firebase.messaging.FirebaseMessagingRegistrar (firebase-messaging, not served): its
// component factory (a) hands out the FirebaseMessaging stand-in.
package com.google.firebase.messaging;

import com.google.firebase.components.ComponentContainer;

public final class FirebaseMessagingRegistrar {

    private FirebaseMessagingRegistrar() {
    }

    public static Object a(ComponentContainer container) {
        return FirebaseMessaging.getInstance();
    }
}
