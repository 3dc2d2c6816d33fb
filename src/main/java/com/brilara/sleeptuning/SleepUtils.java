/*
 * Collects static helpers with no shared state: name lookups for small int codes, arithmetic on
 * doubles, matrices and vectors, string building through StringBuilder, and a null-parameter
 * check. Most are single expressions; checkNotNullParam walks the current thread's stack to name
 * the method that called it.
 */
package com.brilara.sleeptuning;

import com.google.android.gms.internal.firebase_auth_api.zzxr;
import com.google.android.gms.internal.play_billing.zzgr;
import com.google.android.recaptcha.internal.zzhh;

import app.checks.NullChecks;

import java.nio.ByteBuffer;
import java.util.HashMap;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;

public abstract class SleepUtils {
    /**
     * Returns the frames captured at this call, with this method's own frame first.
     */
    public static StackTraceElement[] currentStackTrace() {
        return (new Throwable()).getStackTrace();
    }

    /**
     * Codes 1 through 9 map to fixed names; any other code runs throw null, which raises a
     * NullPointerException.
     */
    public static String alignmentName(int alignment) {
        switch(alignment) {
            case 1:
                return "NONE";
            case 2:
                return "LEFT";
            case 3:
                return "TOP";
            case 4:
                return "RIGHT";
            case 5:
                return "BOTTOM";
            case 6:
                return "BASELINE";
            case 7:
                return "CENTER";
            case 8:
                return "CENTER_X";
            case 9:
                return "CENTER_Y";
            default:
                throw null;
        }
    }

    /**
     * Unlike alignmentName, an unknown state does not throw but returns the four-letter string
     * null, not a null reference.
     */
    public static String stateName(int state) {
        switch(state) {
            case 1:
                return "FRONT_STAGE";
            case 2:
                return "DETECTING";
            case 3:
                return "TRANSITIONING";
            case 4:
                return "DEEP_PRO";
            case 5:
                return "DONE";
            default:
                return "null";
        }
    }

    // maps a level to its string resource id
    public static int levelToResId(int qualityLevel) {
        // Levels 1 to 6 are valid; anything else throws NullPointerException through throw null.
        switch(qualityLevel) {
            case 1:
                return R.string.sleep_type_onset;
            case 2:
                return R.string.sleep_type_fragmented;
            case 3:
                return R.string.sleep_type_short;
            case 4:
                return R.string.sleep_type_low_deep;
            case 5:
                return R.string.sleep_type_low_efficiency;
            case 6:
                return R.string.sleep_type_good;
            default:
                throw null;
        }
    }

    /**
     * Solves coeff * x + divisor * result = constant for result; for example (10 - 2 * 3) / 2
     * gives 2, and a zero divisor yields infinity or NaN instead of throwing.
     */
    public static double solveForX(double coeff, double x, double constant, double divisor) {
        return (constant - coeff * x) / divisor;
    }

    /**
     * Applies entry * scale + offset to one entry, so entry 4 with scale 2 and offset 1 gives 9.
     */
    public static double matrixEntryScaled(Array2DRowRealMatrix m, int row, int col, double scale, double offset) {
        return m.getEntry(row, col) * scale + offset;
    }

    public static double squaredEntryPlus(ArrayRealVector v, int index, double addend) {
        double value = v.getEntry(index);
        return value * value + addend;
    }

    public static double vectorEntryScaled(ArrayRealVector v, int index, double scale, double offset) {
        return v.getEntry(index) * scale + offset;
    }

    /**
     * Shifts value by origin before scaling, so value 5, origin 3, scale 2 and bias 1 give 5.
     */
    public static float scaleOffset(float value, float origin, float scale, float bias) {
        return (value - origin) * scale + bias;
    }

    public static int sumThreeInts(int size, int offset, int width) {
        return zzgr.zzz(size) + offset + width;
    }

    public static int sumThreeIntsHashed(int size, int offset, int width) {
        return zzhh.zzy(size) + offset + width;
    }

    public static int sumFourInts(int padding, int offset, int pos, int size) {
        return com.google.protobuf.w_2.t0(padding) + offset + pos + size;
    }

    /**
     * Multiplication runs before the truncating division, so x 7, scale 3, a 2, b 1 gives 11; a
     * zero a throws ArithmeticException and a large product can overflow.
     */
    public static int mulDivAdd(int x, int scale, int a, int b) {
        return x * scale / a + b;
    }

    /**
     * The buffer must be array-backed with four bytes free; array returns its whole backing array,
     * not only the written bytes, and a null key fails when unboxed.
     */
    public static zzxr encodeIntKey(Integer key, ByteBuffer buffer) {
        byte[] bytes = buffer.putInt(key).array();
        return zzxr.zza(bytes);
    }

    public static String appendInt(int value, String suffix) {
        StringBuilder sb = new StringBuilder(suffix);
        sb.append(value);
        return sb.toString();
    }

    /**
     * The order is value, then suffix, then value2, so ("a", 1, 2, "-") gives a1-2.
     */
    public static String concatWithInts(String prefix, int value, int value2, String suffix) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(value);
        sb.append(suffix);
        sb.append(value2);
        return sb.toString();
    }

    public static String appendLong(String prefix, long value) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(value);
        return sb.toString();
    }

    public static String concatStrings(String head, String tail) {
        StringBuilder sb = new StringBuilder(head);
        sb.append(tail);
        return sb.toString();
    }

    /**
     * Appends to the caller's builder, so sb is changed as well as read out.
     */
    public static String appendIntAndString(StringBuilder sb, int value, String suffix) {
        sb.append(value);
        sb.append(suffix);
        return sb.toString();
    }

    public static StringBuilder buildIntString(int value, String prefix, String suffix) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(value);
        sb.append(suffix);
        return sb;
    }

    public static StringBuilder buildThreeStrings(String a, String b, String c) {
        StringBuilder sb = new StringBuilder(a);
        sb.append(b);
        sb.append(c);
        return sb;
    }

    public static StringBuilder buildFiveStrings(String a, String b, String c, String d, String e) {
        StringBuilder sb = new StringBuilder(a);
        sb.append(b);
        sb.append(c);
        sb.append(d);
        sb.append(e);
        return sb;
    }

    /**
     * Throws only when paramIndex is 0; any other value returns with no effect.
     */
    public static void checkNotNullParam(int paramIndex, String paramLabel) {
        if (paramIndex == 0) {
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            String className = SleepUtils.class.getName();
            int idx = 0;

            // skip to the first frame of the checker class, then past all of its frames
            for(; !trace[idx].getClassName().equals(className); ++idx) {
            }

            for(; trace[idx].getClassName().equals(className); ++idx) {
            }

            // The first scan always meets this method's own frame, so the walk ends at the caller
            // outside SleepUtils.
            StackTraceElement caller = trace[idx];
            String prefix = "Parameter specified as non-null is null: method ";
            String dot = ".";
            String separator = ", parameter ";

            StringBuilder sb = buildFiveStrings(prefix, caller.getClassName(), dot, caller.getMethodName(), separator);
            sb.append(paramLabel);
            NullPointerException npe = new NullPointerException(sb.toString());
            NullChecks.trimStackTrace(npe, SleepUtils.class.getName());
            throw npe;
        }
    }

    /**
     * Stores pageNumber under keyTotal and pages under keyPages; if both keys are equal the second
     * put wins and leaves pages.
     */
    public static void putPair(int pageNumber, HashMap resultMap, String keyTotal, int pages, String keyPages) {
        resultMap.put(keyTotal, pageNumber);
        resultMap.put(keyPages, pages);
    }

    /**
     * For example total 10 minus 1 * 2 * 3 gives 4.
     */
    public static double subtractProduct(double factor1, double factor2, double factor3, double total) {
        return total - factor1 * factor2 * factor3;
    }
}
