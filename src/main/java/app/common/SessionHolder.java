package app.common;

public final class SessionHolder {
}
