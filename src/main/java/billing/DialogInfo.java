package billing;

/**
 * Title and message of a result the quiz shows in place of its header; both start as null.
 */
public final class DialogInfo {
    public String title;
    public String message;
}
