/*
 * Caches one K0_2 schema per message class in a ConcurrentHashMap and builds it on the first
 * request. a checks the class and gets its G0_2 info from the factory a. It then picks a y0_2
 * schema or an x0_2.D schema, depending on the info's flag bits and on whether the class extends
 * GeneratedMessageLite. b looks up a schema by an object's runtime class. The cache lives in
 * instance fields, so callers sharing the instance c get one schema object per class.
 */
package com.google.protobuf;

import java.util.concurrent.ConcurrentHashMap;

public final class E0_2 {
    public static final E0_2 c = new E0_2();
    public final ConcurrentHashMap b = new ConcurrentHashMap();
    public final m0_2 a = new m0_2(0);

    /**
     * Lookup takes no lock: a cache hit returns directly, and a miss builds a schema without
     * locking, so two threads may each build one for the same class.
     */
    public final K0_2 a(Class cls) {
        a0_2.a(cls, "messageType");
        K0_2 schema = (K0_2) this.b.get(cls);
        if (schema == null) {
            m0_2 schemaFactory = this.a;
            schemaFactory.getClass();
            Class cls2 = L0_2.a;
            // A class that does not extend GeneratedMessageLite is rejected only when L0_2.a is
            // non-null and is not a supertype of it; when L0_2.a is null, any class passes this
            // check.
            if (!GeneratedMessageLite.class.isAssignableFrom(cls)) {
                Class cls3 = L0_2.a;
                if (cls3 != null && !cls3.isAssignableFrom(cls)) {
                    throw new IllegalArgumentException("Message classes must extend GeneratedMessageV3 or GeneratedMessageLite");
                }
            }
            G0_2 messageInfo = ((l0_2) schemaFactory.a).a(cls);
            // The 2 bit of d selects y0_2. For example, d = 3 gives 3 & 2 = 2 and takes this
            // branch, while d = 1 gives 0 and falls through to x0_2.D.
            if ((messageInfo.d & 2) == 2) {
                if (GeneratedMessageLite.class.isAssignableFrom(cls)) {
                    schema = new y0_2(L0_2.d, C_2.a, messageInfo.a);
                } else {
                    X0_2 unknownFieldSchema = L0_2.b;
                    B_2 extensionSchema = C_2.b;
                    if (extensionSchema != null) {
                        schema = new y0_2(unknownFieldSchema, extensionSchema, messageInfo.a);
                    } else {
                        throw new IllegalStateException("Protobuf runtime is not correctly loaded.");
                    }
                }
            } else if (GeneratedMessageLite.class.isAssignableFrom(cls)) {
                // For lite classes, d() == 1 passes C_2.a as the extension argument, and any other
                // value passes null.
                schema = messageInfo.d() == 1 ? x0_2.D(messageInfo, A0_2.b, j0_2.b, L0_2.d, C_2.a, r0.b) : x0_2.D(messageInfo, A0_2.b, j0_2.b, L0_2.d, null, r0.b);
            } else if (messageInfo.d() == 1) {
                B_2 extensionSchema = C_2.b;
                if (extensionSchema == null) {
                    throw new IllegalStateException("Protobuf runtime is not correctly loaded.");
                }
                // Other classes use the a variants of A0_2, j0_2 and r0, and they need C_2.b to be
                // set or an IllegalStateException is thrown.
                schema = x0_2.D(messageInfo, A0_2.a, j0_2.a, L0_2.b, extensionSchema, r0.a);
            } else {
                schema = x0_2.D(messageInfo, A0_2.a, j0_2.a, L0_2.c, null, r0.a);
            }
            // another thread may have cached a schema in the meantime
            K0_2 schema2 = (K0_2) this.b.putIfAbsent(cls, schema);
            // When this thread lost the race, its schema is dropped and the stored one is
            // returned, so every caller sees the same instance.
            if (schema2 != null) {
                return schema2;
            }
        }
        return schema;
    }

    /**
     * A null obj throws NullPointerException at getClass.
     */
    public final K0_2 b(Object obj) {
        return a(obj.getClass());
    }
}
