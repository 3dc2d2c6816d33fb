/*
 * Lets ReportCenterActivity's report list delete rows by swiping left; dragging is turned off.
 * During a swipe, it paints a red strip with a trash glyph where the row has moved away, and lifts
 * the row above its neighbours. The old elevation is kept in a view tag until clearView puts it
 * back. A finished swipe removes the entry right away and hands undo and dismissal to listeners
 * attached to a snackbar.
 */
package com.brilara.sleeptuning;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

public final class SwipeDeleteCallback extends ItemTouchHelper.SimpleCallback {
        public final ReportCenterActivity activity;

        public SwipeDeleteCallback(ReportCenterActivity reportCenterActivity) {
            // No drag directions, and only a left swipe.
            super(0, ItemTouchHelper.LEFT);
            this.activity = reportCenterActivity;
        }

        @Override
        public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Moves are never accepted because drag is disabled.
            return false;
        }

        /** Removes the swiped report from the list and offers an undo; the file goes when the snackbar does. */
        @Override
        public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            int position = viewHolder.getBindingAdapterPosition();
            // getBindingAdapterPosition gives −1 for a holder no longer bound, and a stale index
            // can pass the list end; either way nothing is removed.
            if (position < 0 || position >= activity.adapter.entries.size()) {
                return;
            }
            DatedFile removedItem = (DatedFile) activity.adapter.entries.remove(position);
            activity.adapter.notifyItemRemoved(position);
            // Called after the removal so the empty view appears once the last report is gone.
            activity.updateEmptyState();
            View rootView = activity.findViewById(android.R.id.content);
            Snackbar snackbar = Snackbar.make(rootView, rootView.getResources().getText(R.string.report_removed_snackbar), Snackbar.LENGTH_LONG);
            // The undo listener gets the old position and the removed entry, so it can put the
            // same item back in the same place.
            snackbar.setAction(R.string.undo, new SelectableClickListener(this, position, 0, removedItem));
            snackbar.addCallback(new ReportDismissCallback(this, removedItem));
            snackbar.show();
        }

        /** Puts back the elevation that onChildDraw raised. */
        @Override
        public final void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            View itemView = viewHolder.itemView;
            Object origZ = itemView.getTag(R.id.tag_rv_original_z);
            if (origZ instanceof Float) {
                ViewCompat.setElevation(itemView, (Float) origZ);
            }
            // Cleared so that the next swipe on this recycled view saves a fresh elevation.
            itemView.setTag(R.id.tag_rv_original_z, null);
            // Reset because the view may be reused for another row.
            itemView.setTranslationX(0f);
            itemView.setTranslationY(0f);
        }

        @Override
        public final void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isActive) {
            View swipeView = viewHolder.itemView;
            // 绘制底部删除背景和图标
            Paint paint = new Paint();
            paint.setColor(Color.parseColor("#CC2222"));
            // dX is negative for a left swipe, so this fills the exposed area: with right = 1080
            // and dX = −200, it spans x 880 to 1080.
            canvas.drawRect((float) swipeView.getRight() + dX, (float) swipeView.getTop(), (float) swipeView.getRight(), (float) swipeView.getBottom(), paint);
            // −1 is opaque white (0xFFFFFFFF).
            paint.setColor(-1);
            paint.setTextSize(36f);
            paint.setTextAlign(Paint.Align.CENTER);
            // The glyph sits 60 px in from the right edge, with its baseline 12 px below the row's
            // middle.
            canvas.drawText("🗑", (float) swipeView.getRight() - 60f, (float) swipeView.getTop() + swipeView.getHeight() / 2.0f + 12f, paint);
            // 提升 Z 值，原始值保存在 tag 中
            View itemView = viewHolder.itemView;
            // Only the first active frame saves the elevation; after that the tag is non-null and
            // this block is skipped.
            if (isActive && itemView.getTag(R.id.tag_rv_original_z) == null) {
                Float origZ = ViewCompat.getElevation(itemView);
                int count = recyclerView.getChildCount();
                float maxZ = 0f;
                for (int idx = 0; idx < count; ++idx) {
                    View v = recyclerView.getChildAt(idx);
                    if (v != itemView) {
                        float z = ViewCompat.getElevation(v);
                        if (z > maxZ) maxZ = z;
                    }
                }
                // One above the highest sibling: with siblings at 0, 4 and 2, the row gets 5.
                ViewCompat.setElevation(itemView, maxZ + 1.0f);
                itemView.setTag(R.id.tag_rv_original_z, origZ);
            }
            // 应用变换
            itemView.setTranslationX(dX);
            itemView.setTranslationY(dY);
        }
    }
