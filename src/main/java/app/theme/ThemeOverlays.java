/*
 * Picks the context a view should inflate with. It reads the overlay style attribute and compares
 * it with the theme already held when the context is an ActionClickListener2. If the overlay is
 * set and differs, it wraps the context in a new ActionClickListener2 with that overlay and
 * applies any theme named in the layout attributes on top. Otherwise it returns the original
 * context untouched.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.brilara.sleeptuning.R;

import app.view.ActionClickListener2;

public abstract class ThemeOverlays {
    /**
     * Index 0 is the platform theme attribute and index 1 the app theme attribute; wrap prefers
     * index 0 and falls back to index 1.
     */
    public static final int[] THEME_ATTRS = {android.R.attr.theme, R.attr.theme};
    public static final int[] OVERLAY_ATTRS = {R.attr.dialogStyle};

    // Wraps the context in the overlay theme unless it already carries that overlay.
    public static Context wrap(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        int noResource = 0;

        TypedArray overlayArray = context.obtainStyledAttributes(attributeSet, OVERLAY_ATTRS, defStyleAttr, defStyleRes);

        // A result of 0 means no overlay is set, which leaves isOverlayDifferent false and returns
        // the context unchanged.
        int overlayRes = overlayArray.getResourceId(0, noResource);
        overlayArray.recycle();

        boolean isActionClickListener = context instanceof ActionClickListener2;
        boolean isTargetOverlay = false;

        if (isActionClickListener) {
            int wrapperTheme = ((ActionClickListener2) context).themeResource;
            isTargetOverlay = false;
            // A matching theme means this context was already wrapped with the same overlay, so
            // wrapping again is skipped.
            if (wrapperTheme == overlayRes) {
                isTargetOverlay = true;
            }
        }

        boolean isOverlayDifferent = false;
        if (overlayRes != noResource) {
            isOverlayDifferent = !isTargetOverlay ? true : false;
        }

        if (isOverlayDifferent) {
            ActionClickListener2 wrapper = new ActionClickListener2(context, overlayRes);
            TypedArray modeArray = context.obtainStyledAttributes(attributeSet, THEME_ATTRS);
            int themeRes = modeArray.getResourceId(0, noResource);
            // overlayRes is reused here to hold the app theme attribute; the overlay id is no
            // longer needed once the wrapper exists.
            overlayRes = modeArray.getResourceId(1, noResource);
            modeArray.recycle();

            if (themeRes == 0) {
                themeRes = overlayRes;
            }
            if (themeRes != 0) {
                wrapper.getTheme().applyStyle(themeRes, true);
            }

            return wrapper;
        }

        return context;
    }
}
