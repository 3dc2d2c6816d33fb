// Stand-in (R8 name kept as the code uses it) for material's private BottomSheetDialog.EdgeToEdgeCallback: a
// bottom-sheet callback holding the sheet and the window insets, attached to a window (e).
package c1;

import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class j_2 extends BottomSheetBehavior.BottomSheetCallback {

    public final View sheet;
    public final N.E0_2 insets;
    public Window window;

    public j_2(View sheet, N.E0_2 insets) {
        this.sheet = sheet;
        this.insets = insets;
    }

    public void e(Window window) {
        this.window = window;
    }

    @Override
    public void onStateChanged(@NonNull View bottomSheet, int newState) {
    }

    @Override
    public void onSlide(@NonNull View bottomSheet, float slideOffset) {
    }
}
