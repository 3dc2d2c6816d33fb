/*
 * Finds Throwable's public addSuppressed method that takes one Throwable, once, when the class
 * loads, and publishes it in addSuppressedMethod, or null if no such method exists. A second pass
 * over the same array scans for getSuppressed.
 */
package suppression;

import java.lang.reflect.Method;

import l2.h;

public abstract class ThrowableSuppressionMethods {
    /**
     * Null when no matching method was found, so every caller must check it before invoking.
     */
    public static final Method addSuppressedMethod;

    static {
        Method addSuppressed;
        Method throwableMethods[] = Throwable.class.getMethods();
        h.d(throwableMethods, "throwableMethods");
        int length = throwableMethods.length;
        int suppressedIndex = 0;
        int index = 0;
        // The loop ends in one of two ways: at the first match, or with null once index reaches
        // the array length.
        while (true) {
            if (index >= length) {
                addSuppressed = null;
                break;
            }
            Method method = throwableMethods[index];
            if (h.a(method.getName(), "addSuppressed")) {
                Class[] types = method.getParameterTypes();
                h.d(types, "it.parameterTypes");
                // Only an overload with exactly one parameter of type Throwable qualifies;
                // overloads with any other parameter list are skipped.
                if (h.a((types.length == 1 ? types[0] : null), Throwable.class)) {
                    addSuppressed = method;
                    break;
                }
            }

            ++index;
        }

        addSuppressedMethod = addSuppressed;
        length = throwableMethods.length;
        // Looks up getSuppressed; the result is not kept
        while (suppressedIndex < length) {
            if (h.a(throwableMethods[suppressedIndex].getName(), "getSuppressed")) {
                break;
            }
            ++suppressedIndex;
        }
    }
}
