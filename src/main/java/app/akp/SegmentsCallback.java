package app.akp;

import epoch.Segment;

/**
 * Receives a programme's audio segments as they are fetched, then a single call once the last
 * batch has arrived.
 */
public interface SegmentsCallback {
    void onSegments(Segment[] segments);

    void onComplete();
}
