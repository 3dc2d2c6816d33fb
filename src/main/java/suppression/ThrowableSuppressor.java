/*
 * Attaches one throwable to another as suppressed by calling the reflected method from
 * ThrowableSuppressionMethods, and does nothing when that lookup found none.
 */
package suppression;

import java.lang.reflect.Method;

import l2.h;

import m2.e_2;

public class ThrowableSuppressor {
    public e_2 createDelegate() {
        return new m2.c_2();
    }
    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            h.e(cause, "cause");
            h.e(exception, "exception");

            Method method = ThrowableSuppressionMethods.addSuppressedMethod;
            // When the lookup failed, the call silently does nothing.
            if (method != null) {
                method.invoke(cause, new Object[]{exception});
            }
        } catch (Throwable thrown) {
            // Any failure is rethrown unchanged and unchecked, including the
            // InvocationTargetException that reflection wraps around errors raised inside
            // addSuppressed.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
