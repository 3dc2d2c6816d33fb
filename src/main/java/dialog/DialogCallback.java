package dialog;

/**
 * Marks a listener that ends a session from a dialog or slide control (StatusCallbackListener);
 * the result itself arrives through its StringResultCallback side.
 */
public interface DialogCallback {
}
