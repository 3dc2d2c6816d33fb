/*
 * Text view that, after applying a text appearance style, also applies a line height from that
 * style when the theme enables it. The static helper resolves a dimension from a styled attribute
 * array, following theme references.
 */
package app.ui.text;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import app.interventions.InterventionCache;
import app.styleable.TextViewStyleables;
import app.widget.AppCompatTextView;

import com.brilara.sleeptuning.R;

public final class LineHeightTextView extends AppCompatTextView {
    /**
     * Tries each attribute index in order and stops at the first non-negative size, returning -1
     * when none yields one. For example, index 1 missing and index 2 set to 20px gives 20.
     */
    public static int resolveDimensionPixelSize(Context context, TypedArray array, int... attrs) {
        int result = -1;
        for (int index = 0; index < attrs.length && result < 0; index++) {
            int attr = attrs[index];
            TypedValue value = new TypedValue();
            // Type 2 is a theme attribute reference, resolved through the current theme.
            if (array.getValue(attr, value) && value.type == 2) {
                // value.data holds the referenced attribute id, which is looked up in the current
                // theme; that array is recycled at once.
                TypedArray themed = context.getTheme().obtainStyledAttributes(new int[]{value.data});
                result = themed.getDimensionPixelSize(0, -1);
                themed.recycle();
            } else {
                result = array.getDimensionPixelSize(attr, -1);
            }
        }
        return result;
    }

    @Override
    public final void setTextAppearance(Context context, int resId) {
        super.setTextAppearance(context, resId);
        // The flag defaults to true, so the line height is applied unless the theme sets it to
        // false.
        if (InterventionCache.getBooleanAttr(context, R.attr.lineHeightEnabled, true)) {
            TypedArray attributes = context.getTheme().obtainStyledAttributes(resId, TextViewStyleables.LINE_HEIGHT_ATTRS);
            // Indices 1 and 2 of LINE_HEIGHT_ATTRS are tried in that order; a negative result
            // keeps the current line height.
            int lineHeight = resolveDimensionPixelSize(getContext(), attributes, 1, 2);
            attributes.recycle();
            if (lineHeight >= 0) {
                setLineHeight(lineHeight);
            }
        }
    }

    public LineHeightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
