package session;

/** The last sleep session as kept in the session preferences (aika_session_v1). */
public final class SleepSessionRecord {
    public String mode;
    public long startedAt;
    public long endedAt;
    public long playedSec;
    public boolean morningShown;
}
