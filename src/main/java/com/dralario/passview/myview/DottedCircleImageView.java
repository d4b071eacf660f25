/*
 * Draws a dashed white ring inset 8 pixels around the image, then a brighter, thicker dashed
 * segment of 5 degrees starting at 280. ImageView draws the image on top of both.
 */
package com.dralario.passview.myview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class DottedCircleImageView extends ImageView {
    private Paint            paint= new Paint();

    public DottedCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // A new paint is built on every draw, so each frame starts from default settings.
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setAlpha(100);
        paint.setStrokeWidth(8);
        paint.setAntiAlias(true);
        //虚线样式
        paint.setPathEffect(new DashPathEffect(new float[] { 2, 4, 4},0));
        RectF oval = new RectF(8, 8, getWidth()-8, getHeight()-8);// 设置个新的长方形，扫描测量
        canvas.drawArc(oval, 0, 360, false, paint); // 画圆弧
        //另一个长点段
        paint.setAlpha(255);
        paint.setStrokeWidth(12);
        paint.setPathEffect(new DashPathEffect(new float[] { 2, 4, 4},0));
        canvas.drawArc(oval, 280, 5, false, paint); // 画圆弧
        // The image is drawn last, over both arcs.
        super.onDraw(canvas);
    }
}
