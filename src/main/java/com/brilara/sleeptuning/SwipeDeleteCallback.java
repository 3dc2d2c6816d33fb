package com.brilara.sleeptuning;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a red strip and a trash glyph behind a row while it is swiped. It also lifts the dragged
 * row above its siblings.
 */
public final class SwipeDeleteCallback extends j0.r_2 {
        public final ReportCenterActivity activity;

        public SwipeDeleteCallback(ReportCenterActivity reportCenterActivity) {
            this.activity = reportCenterActivity;
            this.a = -1;
        }

        public final void e(Canvas canvas, RecyclerView recyclerView, j0.d0_2 viewHolder, float dX, float dY, boolean isActive) {
            View swipeView = viewHolder.a;
            // 绘制底部删除背景和图标
            Paint paint = new Paint();
            paint.setColor(Color.parseColor("#CC2222"));
            // On a leftward swipe dX is negative, so the strip runs from the row's right edge back
            // by exactly the distance swiped.
            canvas.drawRect((float) swipeView.getRight() + dX, (float) swipeView.getTop(), (float) swipeView.getRight(), (float) swipeView.getBottom(), paint);
            paint.setColor(-1);
            paint.setTextSize(36f);
            paint.setTextAlign(Paint.Align.CENTER);
            // The extra 12f moves the glyph baseline down so the glyph sits about mid-height in
            // the row.
            canvas.drawText("🗑", (float) swipeView.getRight() - 60f, (float) swipeView.getTop() + swipeView.getHeight() / 2.0f + 12f, paint);
            // 提升 Z 值，原始值保存在 tag 中
            View itemView = viewHolder.a;
            // The Z value is raised only once per drag. The tag holds the original Z, and later
            // frames must not overwrite it with the raised value. The row is lifted 1 above the
            // highest sibling so it draws on top.
            if (isActive && itemView.getTag(R.id.tag_rv_original_z) == null) {
                Float origZ = N.L_2.i(itemView);
                int count = recyclerView.getChildCount();
                float maxZ = 0f;
                for (int idx = 0; idx < count; ++idx) {
                    View v = recyclerView.getChildAt(idx);
                    if (v != itemView) {
                        float z = N.L_2.i(v);
                        if (z > maxZ) maxZ = z;
                    }
                }
                N.L_2.s(itemView, maxZ + 1.0f);
                itemView.setTag(R.id.tag_rv_original_z, origZ);
            }
            // 应用变换
            itemView.setTranslationX(dX);
            itemView.setTranslationY(dY);
        }
    }
