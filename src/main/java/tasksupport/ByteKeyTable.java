package tasksupport;

/**
 * Version keys of the ART baseline-profile format, by the first API level that reads them
 * (androidx.profileinstaller's ProfileVersion): N 001, O 005, O MR1 009, P 010, S 015.
 */
public final class ByteKeyTable {
    public static final byte[] API_24 = {'0', '0', '1', 0};
    public static final byte[] API_26 = {'0', '0', '5', 0};
    public static final byte[] API_27 = {'0', '0', '9', 0};
    public static final byte[] API_28 = {'0', '1', '0', 0};
    public static final byte[] API_31 = {'0', '1', '5', 0};

    private ByteKeyTable() {
    }
}
