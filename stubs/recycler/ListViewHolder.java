// Stand-in for RecyclerView.ViewHolder under the name the app's code uses (j0.d0_2 in the
// decompiled tree): a plain subclass so views holders can extend it.
package recycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ListViewHolder extends RecyclerView.ViewHolder {
    protected ListViewHolder(View itemView) {
        super(itemView);
    }
}
