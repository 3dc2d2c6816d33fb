/*
 * Pastes clip content into a TextView's editable text and reports it as fully consumed. Unless the
 * source kind is 2, each clip item becomes text, plain when flag bit 1 is set and styled
 * otherwise. The first non-null text replaces the current selection, and each later one is
 * inserted at the cursor with a newline in front.
 */
package R;

import content.ContentHolder;
import content.ContentListener;
import content.ContentSource;

import android.content.ClipData;
import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.Objects;

public final class TextContentReceiver implements ContentListener {
    @Override // content.ContentListener
    public final ContentHolder onReceiveContent(View view, ContentHolder contentHolder) {
        if (Log.isLoggable("ReceiveContent", 3)) {
            Objects.toString(contentHolder);
        }
        // Content from source kind 2 is handed back untouched, so it is left for another handler.
        if (contentHolder.source.getSourceKind() == 2) {
            return contentHolder;
        }
        ContentSource contentSource = contentHolder.source;
        ClipData clip = contentSource.getClip();
        int flags = contentSource.getFlags();
        // Both casts throw ClassCastException unless the view is a TextView holding Editable text.
        TextView textView = (TextView) view;
        Editable editable = (Editable) textView.getText();
        Context context = textView.getContext();
        boolean replaced = false;
        for (int index = 0; index < clip.getItemCount(); index++) {
            ClipData.Item itemAt = clip.getItemAt(index);
            CharSequence coerceToText = (flags & 1) != 0 ? itemAt.coerceToText(context) : itemAt.coerceToStyledText(context);
            // Plain-text mode drops any styling spans.
            if ((flags & 1) != 0 && coerceToText instanceof Spanned) {
                coerceToText = coerceToText.toString();
            }
            if (coerceToText != null) {
                if (!replaced) {
                    int selectionStart = Selection.getSelectionStart(editable);
                    int selectionEnd = Selection.getSelectionEnd(editable);
                    // Orders and clamps the selection ends: a selection from 5 back to 2 gives 2
                    // and 5, and no selection, with both ends at -1, gives 0 and 0, so the text
                    // goes in at the start.
                    int max = Math.max(0, Math.min(selectionStart, selectionEnd));
                    int max2 = Math.max(0, Math.max(selectionStart, selectionEnd));
                    // Moving the cursor to the end of the range first leaves it after the inserted
                    // text once replace runs, so later items go after it.
                    Selection.setSelection(editable, max2);
                    editable.replace(max, max2, coerceToText);
                    replaced = true;
                } else {
                    editable.insert(Selection.getSelectionEnd(editable), "\n");
                    editable.insert(Selection.getSelectionEnd(editable), coerceToText);
                }
            }
        }
        // Returning null tells the caller that nothing is left to handle.
        return null;
    }
}
