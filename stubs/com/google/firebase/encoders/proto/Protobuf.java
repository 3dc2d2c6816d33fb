// Stand-in for com.google.firebase.encoders.proto.Protobuf (firebase-encoders-proto, not served here):
// the field-tag annotation read by the proto encoder.
package com.google.firebase.encoders.proto;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Protobuf {
    int tag();

    IntEncoding intEncoding() default IntEncoding.DEFAULT;

    enum IntEncoding { DEFAULT, SIGNED, FIXED }
}
