/*
 * Pairs a ProgressDialogFragment with an integer type tag for use as a ScrollState callback.
 */
package app.dialog;

public final class DialogHolder {
    public final int type;
    public final ProgressDialogFragment dialog;

    public DialogHolder(ProgressDialogFragment progressDialogFragment, int i2) {
        this.type = i2;
        this.dialog = progressDialogFragment;
    }
}
