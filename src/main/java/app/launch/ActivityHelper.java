package app.launch;

public final class ActivityHelper {
}
