/*
 * Immutable message holding its text and whether the user sent it.
 */
package app.torvebex.ui;

public final class ChatEntry {
    public final String text;
    public final boolean fromUser;

    public ChatEntry(String text, boolean fromUser) {
        this.text = text;
        this.fromUser = fromUser;
    }
}
