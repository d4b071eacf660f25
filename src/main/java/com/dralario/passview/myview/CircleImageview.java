/*
 * Turns a solid-colour background into a filled circle of that colour. When the background is a
 * ColorDrawable, it is made transparent and a circle is drawn at the centre with radius half the
 * width. Any other background leaves ImageView drawing as it is.
 */
package com.dralario.passview.myview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class CircleImageview extends ImageView {
    private Paint paint=new Paint();
    /**
     * Field initialisers run after the ImageView constructor has applied the layout's background,
     * so this keeps the original colour before onDraw makes it transparent; it is 0 when the
     * background is not a plain colour.
     */
    private int fillColor = getBackground() instanceof ColorDrawable ? ((ColorDrawable)getBackground()).getColor() : 0;

    public CircleImageview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // setBackgroundColor keeps a ColorDrawable as the background, so every later draw takes
        // this branch too and reuses fillColor; in this branch the image itself is not drawn.
        if(getBackground() instanceof ColorDrawable) {
            setBackgroundColor(Color.TRANSPARENT);
            paint.setColor(fillColor);
            Rect rect = new Rect(0,0,getWidth(),getHeight());
            canvas.drawARGB(0, 0, 0, 0);
            paint.setAntiAlias(true);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            canvas.drawCircle(getWidth()/2,getHeight()/2,getWidth()/2,paint);
        } else
            super.onDraw(canvas);
    }
}
