package app.handlers;

/**
 * Result of a SleepAuditParser run: status 0 with the parsed report, or -1 with errorMessage.
 */
public final class SleepAuditResult {
    public String date;
    public int status;
    public String errorMessage;
    public String stagingSource;
    public SleepReport report;

    public SleepAuditResult() {
    }
}
