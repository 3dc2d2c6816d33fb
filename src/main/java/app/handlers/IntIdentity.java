/*
 * Converts a boxed Integer to its int value for ToIntFunction users. The kind field does not
 * change the result.
 */
package app.handlers;

import java.util.function.ToIntFunction;

public final class IntIdentity implements ToIntFunction {
    public final int kind;

    public IntIdentity(int kind) {
        this.kind = kind;
    }

    @Override // java.util.function.ToIntFunction
    public final int applyAsInt(Object obj) {
        int kind = this.kind;
        // A null or non-Integer input throws, through unboxing or the cast.
        Integer num = (Integer) obj;
        switch (kind) {
            case 0:
                return num.intValue();
            case 1:
                return num.intValue();
            default:
                return num.intValue();
        }
    }
}
