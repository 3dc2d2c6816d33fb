// Stand-in for AppCompat's AlertController.AlertParams (package-private in appcompat): what an
// app.billing.AlertDialogBuilder collects before it builds the dialog.
package alert;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

public final class AlertDialogParams {
    public final Context context;
    public final LayoutInflater inflater;
    public CharSequence title;
    public View customTitleView;
    public Drawable icon;
    public CharSequence message;
    public CharSequence positiveText;
    public DialogInterface.OnClickListener positiveListener;
    public CharSequence negativeText;
    public DialogInterface.OnClickListener negativeListener;
    public CharSequence[] items;
    public Object adapter;
    public int checkedItem = -1;
    public boolean singleChoice;
    public DialogInterface.OnClickListener itemClickListener;
    public View view;
    public boolean cancelable = true;
    public DialogInterface.OnCancelListener cancelListener;
    public DialogInterface.OnKeyListener keyListener;

    public AlertDialogParams(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }
}
