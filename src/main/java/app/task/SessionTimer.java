package app.task;

public final class SessionTimer {
}
