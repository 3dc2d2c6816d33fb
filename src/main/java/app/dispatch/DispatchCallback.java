package app.dispatch;

public final class DispatchCallback {
}
