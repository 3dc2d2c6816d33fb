// Stand-in (R8 name kept as the code uses it) for material's BottomSheetDialog as the merged UserManager reads it:
// its edge-to-edge callback (m), behavior (e) and sheet view (i).
package c1;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class k_2 extends Dialog {

    public j_2 m;
    public BottomSheetBehavior e;
    public View i;

    public k_2(Context context) {
        super(context);
    }
}
