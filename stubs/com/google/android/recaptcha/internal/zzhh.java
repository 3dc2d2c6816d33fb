// Stand-in for the obfuscated CodedOutputStream of the protobuf-lite runtime shaded into recaptcha
// (not served here): only the varint-size computation the app's helpers call.
package com.google.android.recaptcha.internal;

public final class zzhh {
    private zzhh() {
    }

    /** Bytes a value takes as an unsigned varint (computeUInt32SizeNoTag): 1 to 5. */
    public static int zzy(int value) {
        if ((value & ~0x7F) == 0) return 1;
        if ((value & ~0x3FFF) == 0) return 2;
        if ((value & ~0x1FFFFF) == 0) return 3;
        if ((value & ~0xFFFFFFF) == 0) return 4;
        return 5;
    }
}
