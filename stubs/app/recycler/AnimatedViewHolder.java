// Stand-in for ItemTouchHelper.RecoverAnimation (package-private in recyclerview): the holder a
// swipe or drag released and whether its return animation has finished.
package app.recycler;

import recycler.ListViewHolder;

public final class AnimatedViewHolder {
    public final ListViewHolder viewHolder;
    public boolean finished;
    public boolean isRemoved;

    public AnimatedViewHolder(ListViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }
}
