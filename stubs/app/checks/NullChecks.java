// Stand-in for the stack-trace trimming of kotlin.jvm.internal.Intrinsics (sanitizeStackTrace is
// not public in kotlin-stdlib): drops the frames of the checking class from a thrown exception.
package app.checks;

import java.util.Arrays;

public final class NullChecks {
    private NullChecks() {
    }

    /** Removes every frame up to and including the last one of {@code className}. */
    public static <T extends Throwable> T trimStackTrace(T throwable, String className) {
        StackTraceElement[] trace = throwable.getStackTrace();
        int last = -1;
        for (int i = 0; i < trace.length; i++) {
            if (className.equals(trace[i].getClassName())) {
                last = i;
            }
        }
        throwable.setStackTrace(Arrays.copyOfRange(trace, last + 1, trace.length));
        return throwable;
    }
}
