package valnotix.sdk.core.interfaces;

import java.util.Date;

/**
 * Annotations and events written into the EDF+ recording.
 */
public interface EdfInterface {
    int writeAnnotation(long timeNs, long rtcMs, String text);

    void addEvent(Date startTime, Date endTime, String eventName);
}
