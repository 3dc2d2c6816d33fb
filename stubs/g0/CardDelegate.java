// Stand-in for CardView's delegate interface (package-private in androidx.cardview, so not usable by name):
// the card's background drawable, the card view, and the shadow padding setter AppHelper calls.
package g0;

import android.graphics.drawable.Drawable;
import android.view.View;

public interface CardDelegate {
    Drawable getCardBackground();

    View getCardView();

    void setShadowPadding(int left, int top, int right, int bottom);
}
