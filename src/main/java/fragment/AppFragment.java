package fragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Base of the app's bottom-sheet dialogs (the share-report sheet): a Material bottom sheet shown
 * with show(FragmentManager, tag) and closed with dismiss().
 */
public class AppFragment extends BottomSheetDialogFragment {
    public AppFragment() {
    }
}
