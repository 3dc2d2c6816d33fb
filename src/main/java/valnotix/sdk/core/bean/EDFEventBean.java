package valnotix.sdk.core.bean;

/**
 * One EDF+ annotation kept in the ".edf.event" cache (one JSON line each). Onset and duration are in
 * units of 100 microseconds (milliseconds * 10), as EDFwriter.writeAnnotation takes them.
 */
public class EDFEventBean {
    private long onset;
    private long duration;
    private String description;

    public EDFEventBean(long onset, long duration, String description) {
        this.onset = onset;
        this.duration = duration;
        this.description = description;
    }

    public long getOnset() {
        return onset;
    }

    public long getDuration() {
        return duration;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "EDFEventBean{onset=" + onset + ", duration=" + duration + ", description='" + description + "'}";
    }
}
