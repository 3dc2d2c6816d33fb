/*
 * Click handler for a product item in a modal list, with kind choosing the action. It can show the
 * item's details dialog, or hide the panel and ask the main activity's session controller to show
 * a start dialog, or hide the panel and dismiss with the item. The first two actions cast the
 * host's context to MainActivity, so it must be that activity.
 */
package com.brilara.sleeptuning;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import app.handlers.DialogClickHandler;
import util.StageMapper;
import util.ErrorLogger;

public final class ItemClickListener implements View.OnClickListener {
    public final int kind;
    public final ModalController host;
    public final ProductItem item;

    public ItemClickListener(ModalController host, ProductItem item, int kind) {
        this.kind = kind;
        this.host = host;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                {
                    // Shows the item details. The warning is appended only when it is non-empty.
                    ModalController slotList = this.host;
                    slotList.getClass();
                    ProductItem item = this.item;
                    String message = item.description + "\n\nRecommended time: " + item.duration;
                    String note = item.warning;
                    if (note != null && !note.isEmpty()) {
                        message = ErrorLogger.concatStrings(message, "\n\nNote: ", note);
                    }
                    Context context;
                    AlertDialog.Builder builder = new AlertDialog.Builder(context = (MainActivity) slotList.context).setTitle(item.name)
                            .setMessage(message);
                    // Coming-soon items get an extra line and a single button. Other items get an
                    // action button, handled by DialogClickHandler, plus the same resource button
                    // as the negative one.
                    if (item.comingSoon) {
                        // This setMessage replaces the message set above with the same text plus
                        // the coming-soon string, so any note is kept.
                        builder.setMessage(StageMapper.withSeparator(message, "\n\n").append(context.getString(R.string.program_coming_soon)).toString());
                        builder.setPositiveButton(R.string.close_button, null);
                    } else {
                        builder.setPositiveButton(R.string.start_button, new DialogClickHandler(1, slotList, item));
                        builder.setNegativeButton(R.string.close_button, null);
                    }
                    builder.show();
                    return;
                }
            case 1:
                {
                    ModalController slotList = this.host;
                    MainActivity mainActivity = (MainActivity) slotList.context;
                    // The panel is hidden before the start dialog is requested, and it stays
                    // hidden even when no controller exists and nothing else is shown.
                    slotList.hidePanel();
                    ProductItem item = this.item;
                    SleepSessionController controller = mainActivity.tuningController;
                    if (controller != null) {
                        controller.showStartDialog(item);
                    }
                    return;
                }
            default:
                {
                    ModalController slotList = this.host;
                    slotList.hidePanel();
                    // dismissWith receives the clicked item after the panel has been hidden.
                    slotList.dismissWith(this.item);
                    return;
                }
        }
    }
}
