/*
 * Draws a translucent white arc over an ImageView. Each draw builds an 8-pixel stroke paint and an
 * oval inset 8 pixels from the edges. It then sweeps 70 degrees clockwise from the bottom (90
 * degrees).
 */
package com.dralario.passview.myview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class ArcImageView extends ImageView {
    private Paint            paint;

    public ArcImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setAlpha(150);
        paint.setStrokeWidth(8);
        paint.setAntiAlias(true);
        RectF oval = new RectF(8, 8, getWidth()-8, getHeight()-8);// 设置个新的长方形，扫描测量
        canvas.drawArc(oval, 90, 70, false, paint); // 画圆弧
        // The image is drawn after the arc, so opaque image pixels cover it.
        super.onDraw(canvas);
    }
}
