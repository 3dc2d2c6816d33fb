package app.torvebex.ui;

import com.google.firebase.Timestamp;

/**
 * One thought record as ThoughtRecordClickListener saves it to users/{uid}/thought_records/{id}.
 * Distress values are 1..10 (seek bar progress + 1); the effectiveness stored with it is the drop
 * from distressBefore to distressAfter in percent of distressBefore.
 */
public final class ThoughtRecord {
    public String id;
    public String autoThought;
    public String evidenceFor;
    public String evidenceAgainst;
    public String balancedThought;
    public int distressBefore;
    public int distressAfter;
    public String source;
    public String dateStr;
    public Timestamp recordedAt;
}
