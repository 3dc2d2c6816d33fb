package app.akp;

public final class SegmentSettings {
}
