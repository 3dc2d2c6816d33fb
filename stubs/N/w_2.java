// Stand-in (R8 name kept as the code uses it) for androidx.core's OnApplyWindowInsetsListener.
package N;

import android.view.View;

public interface w_2 {
    E0_2 p(View view, E0_2 insets);
}
