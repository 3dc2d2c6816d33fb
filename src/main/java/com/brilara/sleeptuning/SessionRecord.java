package com.brilara.sleeptuning;

/**
 * One falling-asleep experience post as stored (Gson) under posts_json in aika_experience_posts.
 * The field names are the stored JSON keys: sessionDate holds the post's text, fileName its state
 * key (RecordData.STATE_KEYS), deviceSn the record label shown when it was written ("record #N"),
 * startMillis/endMillis the time it was posted (equal for every post) and synced marks the seeded
 * sample posts.
 */
public final class SessionRecord {
    public long startMillis;
    public long endMillis;
    public String deviceSn;
    public String sessionDate;
    public String fileName;
    public boolean synced;
}
