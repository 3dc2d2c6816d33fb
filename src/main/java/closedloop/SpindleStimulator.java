package closedloop;

public final class SpindleStimulator {
}
