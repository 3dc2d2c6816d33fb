package app.data;

/**
 * One row of the Room table "sleep_records": a night's record as kept in the cloud
 * (users/{uid}/sleep_records/{recordUid}).
 */
public final class SleepRecordEntity {
    public String recordUid = "";
    public String sessionId = "";
    public String filename;
    public String status;
    public String reportJson;
    public long createdAt;
}
