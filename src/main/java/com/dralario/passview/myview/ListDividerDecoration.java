/*
 * A RecyclerView item decoration for linear lists. It reserves dividerSize pixels after each item,
 * below it in vertical lists and to its right in horizontal ones. getItemOffsets makes that room
 * and onDraw paints into it beneath the items. The two-argument constructor draws the theme's
 * listDivider drawable. The four-argument one also sets the size and fills the same rectangle with
 * a colour over that drawable.
 */
package com.dralario.passview.myview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * RecyclerView 的分割线
 */
public class ListDividerDecoration extends RecyclerView.ItemDecoration {
    /**
     * 分割线的宽度
     */
    private int dividerSize = 2;
    /**
     * Either HORIZONTAL or VERTICAL from LinearLayoutManager, checked in the constructor; it picks
     * both the side of the gap and the direction of the lines.
     */
    private int orientation;
    //系统默认的分割线
    private Drawable divider;
    //自定义颜色分割线的画笔
    private Paint dividerPaint;

    /**
     * Attribute lookup for the current theme's list divider drawable.
     */
    private static final int[] attrs = new int[]{android.R.attr.listDivider};
    //使用系统的listDivider创建分割线
    public ListDividerDecoration(Context context, int orientation) {
        if (orientation != LinearLayoutManager.HORIZONTAL &&
                orientation != LinearLayoutManager.VERTICAL)
            throw new IllegalArgumentException("请输入正确的参数！");
        this.orientation = orientation;
        TypedArray a = context.obtainStyledAttributes(attrs);
        // May be null when the theme defines no divider; then only a colour paint, if set, draws
        // anything.
        divider = a.getDrawable(0);
        a.recycle();
    }
    //横向列表时画竖直分割线
    private void drawVerticalDivider(Canvas c, RecyclerView parent) {
        // Lines span the parent's height inside its vertical padding.
        int top = parent.getPaddingTop();
        int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();
        final int childSize = parent.getChildCount();//获取子view个数
        for (int i = 0; i < childSize; i++) {
            final View child = parent.getChildAt(i);
            //获取每行view的布局参数
            final RecyclerView.LayoutParams layoutParams =
                    (RecyclerView.LayoutParams) child.getLayoutParams();
            // Starts right after the child's right margin, inside the reserved gap; e.g. child
            // right 300, margin 8 and size 2 give 308..310.
            final int left = child.getRight() + layoutParams.rightMargin;
            final int right = left + dividerSize;
            if (divider != null) {
                // The drawable is stretched to this rectangle whatever its intrinsic size.
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
            // Drawn after the drawable, so when both exist the colour covers it.
            if (dividerPaint != null) {
                c.drawRect(left, top, right, bottom, dividerPaint);
            }
        }
    }
    //纵向列表时画水平分割线
    private void drawHorizontalDivider(Canvas c, RecyclerView parent) {
        // Lines span the parent's width inside its horizontal padding, each just below a child's
        // bottom margin.
        int left = parent.getPaddingLeft();
        int right = parent.getMeasuredWidth() - parent.getPaddingRight();
        final int childSize = parent.getChildCount();
        // Only attached children are visited, so dividers follow the laid-out items, the last one
        // included.
        for (int i = 0; i < childSize; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams layoutParams =
                    (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getBottom() + layoutParams.bottomMargin;
            final int bottom = top + dividerSize;
            if (divider != null) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
            if (dividerPaint != null) {
                c.drawRect(left, top, right, bottom, dividerPaint);
            }
        }
    }
    //为每个item留出分割线的空间
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Every item, the last included, gets the gap on its trailing side only.
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, dividerSize);
        } else {
            outRect.set(0, 0, dividerSize, 0);
        }
    }
    //按列表方向画分割线
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // ItemDecoration.onDraw runs before the items draw, so item content covers any overlap.
        super.onDraw(c, parent, state);
        if (orientation == LinearLayoutManager.VERTICAL)
            drawHorizontalDivider(c, parent);
        else
            drawVerticalDivider(c, parent);
    }
    //设置分割线的宽度和颜色
    public ListDividerDecoration(Context context, int orientation, int dividerSize
            , @ColorInt int dividerColor) {
        // Runs the orientation check and loads the theme divider first; that drawable is still
        // drawn under the colour.
        this(context, orientation);
        // Sets both the reserved gap and the drawn thickness; e.g. 4 adds 4 pixels under each item
        // in a vertical list.
        this.dividerSize = dividerSize;
        dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dividerPaint.setColor(dividerColor);
        dividerPaint.setStyle(Paint.Style.FILL);
    }
}
