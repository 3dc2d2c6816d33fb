package text;

/**
 * Small string helpers used by the EDF writer.
 */
public final class StringOps {
    private StringOps() {
    }

    /**
     * Returns s from index start up to its last n characters dropped: dropSuffix(4, 0, "x.edf")
     * gives "x".
     */
    public static String dropSuffix(int n, int start, String s) {
        return s.substring(start, s.length() - n);
    }
}
