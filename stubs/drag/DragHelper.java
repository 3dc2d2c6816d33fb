// Stand-in for the androidx ViewDragHelper members that app/billing/DispatchRunnable calls
// (setDragState is not public in customview).
package drag;

public interface DragHelper {
    void setDragState(int state);

    boolean continueSettling();
}
