// Stand-in for the internal callback of Material's SideSheetBehavior that settles a sheet once
// its view is ready (not public API); ActionDispatcher implements it.
package app.command;

import android.view.View;

public interface SideSheetCallback {
    boolean onViewReady(View view);
}
