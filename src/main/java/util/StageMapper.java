package util;

/**
 * Int-coded enums: a value v in 1..n stands for the constant with ordinal v - 1 (0 is no value).
 */
public final class StageMapper {

    private StageMapper() {
    }

    public static int ordinal(int value) {
        return value - 1;
    }

    public static int mapState(int value) {
        return value - 1;
    }

    public static int toVisibilityIndex(int value) {
        return value - 1;
    }

    /** All values of an enum with count constants: 1..count. */
    public static int[] options(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) values[i] = i + 1;
        return values;
    }

    public static StringBuilder newBuilder(String first, String second) {
        StringBuilder builder = new StringBuilder();
        builder.append(first);
        builder.append(second);
        return builder;
    }

    public static StringBuilder withSeparator(String text, String separator) {
        return newBuilder(text, separator);
    }
}
