// Stand-in for the obfuscated Tink "Bytes" class shaded into firebase-auth (not served here):
// an immutable copy of a byte array.
package com.google.android.gms.internal.firebase_auth_api;

import java.util.Arrays;

public final class zzxr {
    private final byte[] data;

    private zzxr(byte[] data) {
        this.data = data;
    }

    /** Bytes.copyFrom: wraps a copy of the array. */
    public static zzxr zza(byte[] bytes) {
        return new zzxr(Arrays.copyOf(bytes, bytes.length));
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(data, data.length);
    }

    public int size() {
        return data.length;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof zzxr && Arrays.equals(data, ((zzxr) o).data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
