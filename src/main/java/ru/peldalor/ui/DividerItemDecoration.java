/*
 * Draws a horizontal divider under every attached child of a RecyclerView, spanning the list's
 * width inside its left and right padding. It reserves no item offsets, so it only paints over
 * what lies below each row.
 */
package ru.peldalor.ui;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the divider under each row of a vertical list, across its width within the padding.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;

    public DividerItemDecoration(Drawable divider) {
        this.divider = divider;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The divider starts below the child's bottom margin. For example, a child ending at
            // 200 with an 8 margin and a divider 2 high is drawn from 208 to 210.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
            divider.draw(canvas);
        }
    }
}
