package entities;

/**
 * One intervention event of a session: a row of the Room table "interventions" (aika.db). CLAS
 * stimulations fill stimIndex/volumeDb/phase; the Deep-Pro protocol stores its level, score and
 * note in the same columns.
 */
public final class SessionEvent {
    public long id;
    public String sessionId = "";
    public String productId;
    public long timestamp;
    public int stimIndex;
    public float volumeDb;
    public String phase;

    public SessionEvent() {
    }
}
