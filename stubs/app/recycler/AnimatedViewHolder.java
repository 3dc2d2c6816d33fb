// Stand-in for ItemTouchHelper.RecoverAnimation (package-private in recyclerview): the holder a
// swipe or drag released and whether its return animation has finished.
package app.recycler;

import androidx.recyclerview.widget.RecyclerView;

public final class AnimatedViewHolder {
    public final RecyclerView.ViewHolder viewHolder;
    public boolean finished;
    public boolean isRemoved;

    public AnimatedViewHolder(RecyclerView.ViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }
}
