/*
 * Static helper that returns a context's attribution tag.
 */
package app.support;

import android.content.Context;

public abstract class AttributionTags {
    public static String getAttributionTag(Context context) {
        return context.getAttributionTag();
    }
}
