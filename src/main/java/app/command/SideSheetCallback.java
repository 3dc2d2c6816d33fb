package app.command;

public interface SideSheetCallback {
}
