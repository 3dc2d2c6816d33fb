package app.viewcompat;

public final class ViewCompatState {
}
