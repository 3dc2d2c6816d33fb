package app.viewcompat;

public final class ViewCompatCheck {
}
