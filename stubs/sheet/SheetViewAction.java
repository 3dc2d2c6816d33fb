// Stand-in for androidx.core's AccessibilityViewCommand as R8 left it (the arguments parameter
// removed): the accessibility action that moves a bottom sheet to a state.
package sheet;

import android.view.View;

public interface SheetViewAction {
    boolean perform(View view);
}
