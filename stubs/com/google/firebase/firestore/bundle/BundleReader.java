// Stand-in for com.google.firebase.firestore.bundle.BundleReader (firebase-firestore internal, not served): the
// bytes of a data bundle.
package com.google.firebase.firestore.bundle;

import java.io.InputStream;

public final class BundleReader {

    public final InputStream input;

    public BundleReader(InputStream input) {
        this.input = input;
    }
}
