package app.task;

public final class SleepTimer {
}
