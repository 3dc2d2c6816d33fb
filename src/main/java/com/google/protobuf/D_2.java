/*
 * Holds field values keyed by J_2 descriptors in an M0_2 store, and supplies static routines that
 * size, type-check and write single values. Values enter through c, which checks each value's Java
 * class with d and copies list values before storing them. b freezes the set once; after that the
 * flag b stays true and later calls to b return at once. The sizes from a and the bytes from e
 * follow the same switch over n1_2 ordinals, so a case changed in one must match the other. clone,
 * equals and hashCode all work through the store a.
 */
package com.google.protobuf;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public final class D_2 {
    static {
        new D_2(0);
    }
    /**
     * The backing store; the public constructor builds it with 16 and the int constructor with 0.
     */
    public final M0_2 a;
    /**
     * Set to true at the end of b, after which b returns immediately, so freezing happens only
     * once.
     */
    public boolean b;

    /**
     * Creates an empty, mutable set.
     */
    public D_2() {
        a = new M0_2(16);
    }

    /**
     * Returns the byte count for one value of the given field type under field number i: the r0(i)
     * term plus a per-type term held in i2. Types whose size never depends on the value use fixed
     * widths of 8 or 4, and i2 starts at 1, so the Boolean case leaves it at 1. Example: a Double
     * at field 1 gives r0(1) + 8.
     */
    public static int a(n1_2 fieldType, int i, Object obj) {
        int r0 = CodedOutputStream.r0(i);
        if (fieldType == n1_2.GROUP) {
            // GROUP counts the r0 term twice, matching e, which for GROUP makes two M0 calls with
            // i, one before and one after the message.
            r0 *= 2;
        }
        int i2 = 1;
        switch (fieldType.ordinal()) {
            case 0:
                Double d = (Double) obj;
                // getClass only forces a NullPointerException on a null value here; the width does
                // not depend on the value.
                d.getClass();
                Logger logger = CodedOutputStream.d;
                i2 = 8;
                break;
            case 1:
                Float f = (Float) obj;
                f.getClass();
                Logger logger2 = CodedOutputStream.d;
                i2 = 4;
                break;
            case 2:
                i2 = CodedOutputStream.v0((Long) obj);
                break;
            case 3:
                i2 = CodedOutputStream.v0((Long) obj);
                break;
            case 4:
                i2 = CodedOutputStream.j0((Integer) obj);
                break;
            case 5:
                Long l = (Long) obj;
                l.getClass();
                Logger logger3 = CodedOutputStream.d;
                i2 = 8;
                break;
            case 6:
                Integer num = (Integer) obj;
                num.getClass();
                Logger logger4 = CodedOutputStream.d;
                i2 = 4;
                break;
            case 7:
                Boolean bool = (Boolean) obj;
                bool.getClass();
                Logger logger5 = CodedOutputStream.d;
                break;
            case 8:
                // Case 8 accepts either a ByteString or a String; any other value fails the String
                // cast with ClassCastException.
                if (!(obj instanceof ByteString)) {
                    i2 = CodedOutputStream.q0((String) obj);
                    break;
                } else {
                    i2 = CodedOutputStream.b0((ByteString) obj);
                    break;
                }
            case 9:
                MessageLite messageLite = (MessageLite) obj;
                Logger logger6 = CodedOutputStream.d;
                i2 = messageLite.getSerializedSize();
                break;
            case 10:
                MessageLite messageLite2 = (MessageLite) obj;
                Logger logger7 = CodedOutputStream.d;
                int serializedSize = messageLite2.getSerializedSize();
                // Counts the message bytes plus t0 of that count, so a 5-byte message adds t0(5) +
                // 5, while case 9 counts only the message bytes.
                i2 = CodedOutputStream.t0(serializedSize) + serializedSize;
                break;
            case 11:
                if (obj instanceof ByteString) {
                    i2 = CodedOutputStream.b0((ByteString) obj);
                    break;
                } else {
                    byte[] bArr = (byte[]) obj;
                    Logger logger8 = CodedOutputStream.d;
                    int length = bArr.length;
                    // A raw byte array is sized like case 10: t0 of the length plus the length.
                    i2 = CodedOutputStream.t0(length) + length;
                    break;
                }
            case 12:
                i2 = CodedOutputStream.t0(((Integer) obj).intValue());
                break;
            case 13:
                // Case 13 takes either a plain Integer or a U_2, whose getNumber supplies the int.
                if (!(obj instanceof U_2)) {
                    i2 = CodedOutputStream.j0(((Integer) obj).intValue());
                    break;
                } else {
                    i2 = CodedOutputStream.j0(((U_2) obj).getNumber());
                    break;
                }
            case 14:
                Integer num2 = (Integer) obj;
                num2.getClass();
                Logger logger42 = CodedOutputStream.d;
                i2 = 4;
                break;
            case 15:
                Long l2 = (Long) obj;
                l2.getClass();
                Logger logger32 = CodedOutputStream.d;
                i2 = 8;
                break;
            case 16:
                int intValue = ((Integer) obj).intValue();
                // ZigZag mapping keeps small negative numbers small. The arithmetic shift by 31
                // gives all ones for a negative value and zero otherwise, so -1 becomes 1, 1
                // becomes 2 and -2 becomes 3.
                i2 = CodedOutputStream.t0((intValue >> 31) ^ (intValue << 1));
                break;
            case 17:
                long longValue = ((Long) obj).longValue();
                // The same mapping for 64-bit values, using a shift of 63.
                i2 = CodedOutputStream.v0((longValue >> 63) ^ (longValue << 1));
                break;
            default:
                // Only ordinals 0 to 17 are sized; any other ordinal throws RuntimeException.
                throw new RuntimeException("There is no way to get here, but the compiler thinks otherwise.");
        }
        return r0 + i2;
    }

    /**
     * Checks that obj's Java class fits the descriptor's type, grouped by the ordinal of
     * fieldType.a: 0 Integer, 1 Long, 2 Float, 3 Double, 4 Boolean, 5 String, 6 ByteString or
     * byte[], 7 Integer or U_2, 8 MessageLite. It returns normally on a match and otherwise throws
     * IllegalArgumentException naming the field number, the type and the value's class.
     */
    public static void d(J_2 fieldDescriptorLite, Object obj) {
        n1_2 fieldType = fieldDescriptorLite.b;
        Charset charset = a0_2.a;
        // A null value fails here with NullPointerException, before any type check runs.
        obj.getClass();
        // Stays false for any ordinal outside 0 to 8, so types with those ordinals reject every
        // value.
        boolean z = false;
        switch (fieldType.a.ordinal()) {
            case 0:
                z = obj instanceof Integer;
                break;
            case 1:
                z = obj instanceof Long;
                break;
            case 2:
                z = obj instanceof Float;
                break;
            case 3:
                z = obj instanceof Double;
                break;
            case 4:
                z = obj instanceof Boolean;
                break;
            case 5:
                z = obj instanceof String;
                break;
            case 6:
                z = (obj instanceof ByteString) || (obj instanceof byte[]);
                break;
            case 7:
                z = (obj instanceof Integer) || (obj instanceof U_2);
                break;
            case 8:
                z = obj instanceof MessageLite;
                break;
        }
        if (z) {
            return;
        }
        throw new IllegalArgumentException(String.format("Wrong object type used with protocol message reflection.\nField number: %d, field java type: %s, value type: %s\n", Integer.valueOf(fieldDescriptorLite.a), fieldDescriptorLite.b.a, obj.getClass().getName()));
    }

    /**
     * Writes one value under field number i: it first calls M0 with i and fieldType.b, then writes
     * the value in the form picked by the same ordinal switch that a uses.
     */
    public static void e(CodedOutputStream output, n1_2 fieldType, int i, Object obj) throws IOException {
        // GROUP skips the fieldType.b call and instead places writeTo between M0 calls with 3 and
        // with 4.
        if (fieldType == n1_2.GROUP) {
            MessageLite messageLite = (MessageLite) obj;
            output.M0(i, 3);
            messageLite.writeTo(output);
            output.M0(i, 4);
            return;
        }
        output.M0(i, fieldType.b);
        switch (fieldType.ordinal()) {
            case 0:
                // Floating values are written through their raw bit patterns, so NaN values keep
                // their exact bits.
                output.F0(Double.doubleToRawLongBits(((Double) obj).doubleValue()));
                return;
            case 1:
                output.D0(Float.floatToRawIntBits(((Float) obj).floatValue()));
                return;
            case 2:
                output.Q0(((Long) obj).longValue());
                return;
            case 3:
                output.Q0(((Long) obj).longValue());
                return;
            case 4:
                output.H0(((Integer) obj).intValue());
                return;
            case 5:
                output.F0(((Long) obj).longValue());
                return;
            case 6:
                output.D0(((Integer) obj).intValue());
                return;
            case 7:
                // Boolean is written as a single byte, 1 for true and 0 for false, matching the
                // width of 1 counted in a.
                output.x0(((Boolean) obj).booleanValue() ? (byte) 1 : (byte) 0);
                return;
            case 8:
                if (obj instanceof ByteString) {
                    output.B0((ByteString) obj);
                    return;
                } else {
                    output.L0((String) obj);
                    return;
                }
            // Case 9 writes only the message itself, while case 10 goes through J0; a counts case
            // 10 with an extra t0 term.
            case 9:
                ((MessageLite) obj).writeTo(output);
                return;
            case 10:
                output.J0((MessageLite) obj);
                return;
            case 11:
                if (obj instanceof ByteString) {
                    output.B0((ByteString) obj);
                    return;
                }
                byte[] bArr = (byte[]) obj;
                output.z0(bArr.length, bArr);
                return;
            case 12:
                output.O0(((Integer) obj).intValue());
                return;
            case 13:
                if (obj instanceof U_2) {
                    output.H0(((U_2) obj).getNumber());
                    return;
                } else {
                    output.H0(((Integer) obj).intValue());
                    return;
                }
            case 14:
                output.D0(((Integer) obj).intValue());
                return;
            case 15:
                output.F0(((Long) obj).longValue());
                return;
            case 16:
                int intValue = ((Integer) obj).intValue();
                output.O0((intValue >> 31) ^ (intValue << 1));
                return;
            case 17:
                long longValue = ((Long) obj).longValue();
                output.Q0((longValue >> 63) ^ (longValue << 1));
                return;
            // Ordinals past 17 return after the M0 call, with no value bytes written.
            default:
                return;
        }
    }

    /**
     * Freezes this set in three steps. First, nested GeneratedMessageLite values in the indexed
     * entries get makeImmutable. Next, list values under descriptors whose c flag is set are
     * wrapped as unmodifiable lists. Last, the store's maps c and f are swapped for unmodifiable
     * or empty views and the store's d is set. The list and map steps are skipped when the store's
     * d is already true.
     */
    public final void b() {
        Map unmodifiableMap;
        if (this.b) {
            return;
        }
        for (int i = 0; i < this.a.b.size(); i++) {
            Map.Entry c = this.a.c(i);
            if (c.getValue() instanceof GeneratedMessageLite) {
                ((GeneratedMessageLite) c.getValue()).makeImmutable();
            }
        }
        M0_2 fields = this.a;
        if (!fields.d) {
            // repeated fields are wrapped as unmodifiable lists
            for (int i2 = 0; i2 < fields.b.size(); i2++) {
                Map.Entry c2 = fields.c(i2);
                if (((J_2) c2.getKey()).c) {
                    c2.setValue(Collections.unmodifiableList((List) c2.getValue()));
                }
            }
            // The second pass covers the entries returned by d(), which the indexed loop above
            // does not reach.
            Iterator it = ((Iterable) fields.d()).iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                if (((J_2) entry.getKey()).c) {
                    entry.setValue(Collections.unmodifiableList((List) entry.getValue()));
                }
            }
        }
        M0_2 fields2 = this.a;
        if (!fields2.d) {
            // An empty map is replaced by Collections.emptyMap rather than by a wrapper around the
            // old map.
            if (fields2.c.isEmpty()) {
                unmodifiableMap = Collections.emptyMap();
            } else {
                unmodifiableMap = Collections.unmodifiableMap(fields2.c);
            }
            fields2.c = unmodifiableMap;
            fields2.f = fields2.f.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(fields2.f);
            // Setting d last keeps this block from running twice on the same store.
            fields2.d = true;
        }
        this.b = true;
    }

    /**
     * Stores obj under the descriptor after checking it with d. When the descriptor's c flag is
     * true, obj must be a List: it is copied into a new ArrayList and each element is checked, so
     * later changes to the caller's list do not reach the stored value. An empty list is stored as
     * an empty copy, and a null element fails in d with NullPointerException.
     */
    public final void c(J_2 fieldDescriptorLite, Object obj) {
        if (fieldDescriptorLite.c) {
            if (obj instanceof List) {
                ArrayList arrayList = new ArrayList();
                arrayList.addAll((List) obj);
                int size = arrayList.size();
                for (int i = 0; i < size; i++) {
                    Object obj2 = arrayList.get(i);
                    d(fieldDescriptorLite, obj2);
                    // Writing the element back leaves the copy unchanged; each element is only
                    // checked.
                    arrayList.set(i, obj2);
                }
                obj = arrayList;
            } else {
                throw new IllegalArgumentException("Wrong object type used with protocol message reflection.");
            }
        } else {
            d(fieldDescriptorLite, obj);
        }
        this.a.f(fieldDescriptorLite, obj);
    }

    /**
     * Builds a new, mutable set by replaying every entry, indexed ones first and then those from
     * d(), through c. List values are therefore copied and type-checked again, while the elements
     * and message objects themselves are shared. The copy's flag b starts false even when this set
     * is frozen.
     */
    public final Object clone() {
        Map.Entry c;
        D_2 copy = new D_2();
        for (int i = 0; i < this.a.b.size(); i++) {
            c = this.a.c(i);
            copy.c((J_2) c.getKey(), c.getValue());
        }
        Iterator it = ((Iterable) this.a.d()).iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            copy.c((J_2) entry.getKey(), entry.getValue());
        }
        return copy;
    }

    /**
     * Two sets are equal when their stores are equal; the frozen flag b is not compared.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof D_2)) {
            return false;
        }
        return this.a.equals(((D_2) obj).a);
    }

    /**
     * Consistent with equals, because both use only the store a.
     */
    public final int hashCode() {
        return this.a.hashCode();
    }

    // empty instance that is made immutable right away
    public D_2(int i) {
        M0_2 fields = new M0_2(0);
        this.a = fields;
        // The second call returns at once, because the first one set flag b.
        b();
        b();
    }
}
