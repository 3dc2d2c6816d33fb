// Stand-in for CardView's shadow drawable helpers (package-private in androidx.cardview): the padding a
// card keeps around its content for a shadow of the given size, widened at rounded corners on request.
package r;

public final class ShadowDrawable {
    private ShadowDrawable() {}

    /** The part of a rounded corner of this radius that lies outside the inner square. */
    private static float cornerInset(float cornerRadius) {
        return (float) (cornerRadius * (1 - Math.sqrt(0.5)));
    }

    public static float calculateHorizontalPadding(float shadowSize, float cornerRadius, boolean addPaddingForCorners) {
        return shadowSize + (addPaddingForCorners ? cornerInset(cornerRadius) : 0f);
    }

    /** The shadow falls downwards, so more room is kept vertically. */
    public static float calculateVerticalPadding(float shadowSize, float cornerRadius, boolean addPaddingForCorners) {
        return shadowSize * 1.5f + (addPaddingForCorners ? cornerInset(cornerRadius) : 0f);
    }
}
