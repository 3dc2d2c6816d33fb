package logging;

public final class StageLogger {
}
