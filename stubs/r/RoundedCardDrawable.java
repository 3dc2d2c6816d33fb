// Stand-in for CardView's rounded-rectangle background drawable (package-private in androidx.cardview):
// a solid rounded rectangle inset by the shadow padding when the card asks for it.
package r;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class RoundedCardDrawable extends Drawable {
    public float radius;
    public float padding;
    public boolean insetForPadding;
    public boolean insetForRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF boundsF = new RectF();

    public RoundedCardDrawable(int color, float radius) {
        this.radius = radius;
        paint.setColor(color);
    }

    /** Recomputes the drawn rectangle from the given bounds, or the current ones when null. */
    public void updateBounds(Rect bounds) {
        Rect b = bounds != null ? bounds : getBounds();
        boundsF.set(b.left, b.top, b.right, b.bottom);
        if (insetForPadding) {
            float h = ShadowDrawable.calculateHorizontalPadding(padding, radius, insetForRadius);
            float v = ShadowDrawable.calculateVerticalPadding(padding, radius, insetForRadius);
            boundsF.inset(h, v);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(boundsF, radius, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
