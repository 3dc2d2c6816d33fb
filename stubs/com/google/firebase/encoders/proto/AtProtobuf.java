// Stand-in for com.google.firebase.encoders.proto.AtProtobuf (firebase-encoders-proto, not served here):
// builds a Protobuf annotation instance with a field tag.
package com.google.firebase.encoders.proto;

import java.lang.annotation.Annotation;

public final class AtProtobuf {
    private int tag;
    private Protobuf.IntEncoding intEncoding = Protobuf.IntEncoding.DEFAULT;

    public static AtProtobuf builder() {
        return new AtProtobuf();
    }

    public AtProtobuf tag(int tag) {
        this.tag = tag;
        return this;
    }

    public AtProtobuf intEncoding(Protobuf.IntEncoding intEncoding) {
        this.intEncoding = intEncoding;
        return this;
    }

    public Protobuf build() {
        final int builtTag = tag;
        final Protobuf.IntEncoding builtEncoding = intEncoding;
        return new Protobuf() {
            @Override
            public int tag() {
                return builtTag;
            }

            @Override
            public Protobuf.IntEncoding intEncoding() {
                return builtEncoding;
            }

            @Override
            public Class<? extends Annotation> annotationType() {
                return Protobuf.class;
            }

            @Override
            public String toString() {
                return "@com.google.firebase.encoders.proto.Protobuf(tag=" + builtTag + "intEncoding=" + builtEncoding + ")";
            }
        };
    }
}
