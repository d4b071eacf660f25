/*
 * Draws a horizontal bar for current out of max: a tinted frame, a white inner area, and a fill
 * whose width follows current/max. Up to one third the fill is solid red. Beyond that it is a
 * gradient over red and yellow, with green added past two thirds. setMax must come before
 * setCurrent, because setCurrent clamps to max.
 */
package com.dralario.passview.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class SpringProgressView extends View {

	private float current;
	private float max;
	/**
	 * Width and height are set by onMeasure and used by onDraw in place of getWidth and getHeight.
	 */
	private int width;
	private Paint paint;
	private int height;
	private static final int[] gradientColors = { Color.RED, Color.YELLOW, Color.GREEN };

	public SpringProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
	}

	//dp转px，四舍五入
	private int dpToPx(int dp) {
		float scale = getContext().getResources().getDisplayMetrics().density;
		// Adds or subtracts 0.5 before the cast, which truncates toward zero; e.g. 15 dp at
		// density 2.75 gives 41.25 + 0.5 = 41.75, so 41.
		return (int) (dp * scale + (dp >= 0 ? 1 : -1) * 0.5f);
	}

	//setCurrent之后紧接着调用的onDraw在这里！
	public void setCurrent(float current) {
		// Only the top is clamped; e.g. max 100 and 130 give 100, and while max is still 0 any
		// positive value becomes 0.
		this.current = current > this.max ? this.max : current;

		// invalidate, so callers must be on the UI thread.
		invalidate();
	}

	public void setMax(float max) {
		// Neither redraws nor re-clamps current; the change shows at the next setCurrent.
		this.max = max;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		paint = new Paint();
		paint.setAntiAlias(true); // 抗锯齿
		System.out.println("max=" + max + "  current=" + current);
		paint.setColor(0x6601E0F4);
		// The whole rectangle is painted tinted, then a white rectangle inset 2 pixels leaves a
		// 2-pixel frame.
		RectF bg = new RectF(0, 0, width, height);
		
		canvas.drawRoundRect(bg, 0, 0, paint);
		paint.setColor(0xFFFFFFFF);
		RectF bg2 = new RectF(2, 2, width - 2, height - 2);// 白色背景
		canvas.drawRoundRect(bg2, 0, 0, paint);
		
		// 计算出目前的进度百分比
		float percent = current / max;
		// The fill is inset 3 pixels and its right edge is (width - 3) * percent; e.g. width 203
		// and percent 0.5 give 100.
		RectF loading = new RectF(3, 3, (width - 3) * percent, height - 3);
		
		if (percent <= 0.33333334f) {
			// Zero progress uses a transparent colour, so no fill shows.
			if (percent != 0) {
				paint.setColor(gradientColors[0]);
			} else {
				paint.setColor(Color.TRANSPARENT);
			}
		} else {
			// e.g. percent 0.5 takes the first two colours, 0.8 all three.
			int len = percent <= 0.6666667f ? 2 : 3;
			int[] colors = new int[len];
			System.arraycopy(gradientColors, 0, colors, 0, len);
			float[] pos = new float[len];
			if (pos.length == 2) {
				pos[0] = 0;
				pos[1] = 1f - pos[0];
			} else {
				pos[0] = 0.0f;
				pos[1] = this.max / 3.0f / this.current;
				pos[2] = 1f - pos[0] * 2;
			}
			pos[pos.length - 1] = 1.0f;
			// Null positions spread the colours evenly over x 0..width*percent, so the gradient
			// stretches over the filled part only.
			LinearGradient gradient = new LinearGradient(0, 0, width * percent, height, colors, null, Shader.TileMode.MIRROR);
			paint.setShader(gradient);
		}
		//整个方法最后画出，表征当前进度的进度条
		canvas.drawRoundRect(loading, 0, 0, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// An UNSPECIFIED width gives 0, so the bar needs a bounded width from its parent.
		if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) {
			width = widthSize;
		} else {
			width = 0;
		}

		// AT_MOST or UNSPECIFIED height gives a fixed 15 dp; only EXACTLY uses the given height.
		if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
			height = dpToPx(15);
		} else {
			height = heightSize;
		}

		setMeasuredDimension(width, height);
	}

}
