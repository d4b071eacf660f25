/*
 * A circular progress view whose arc grows by random steps until it reaches its maximum. Each
 * setThresholds call switches the ProgressAnimator between start and pause. start schedules a
 * JitterTask on a Timer thread, which posts a random increment every period to a Handler. The
 * Handler adds the increment on its own thread, calls setProgress and reports the percentage to
 * WifiStrongActivity.mainHandler. onDraw sweeps the arc in proportion to progress/max and picks
 * its colour from the same thresholds. When progress reaches max, finish restores the caller's
 * max.
 */
package com.dralario.passview.myview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.dralario.netscanner.R;
import com.dralario.passview.activity.WifiStrongActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 圆形进度按钮，按随机增量模拟进度增长
 */

public class CircleProgressButton extends View {

    /**
     * Holds the paints and bounding rectangle for the full-circle track and the progress arc; when
     * filled is true, drawArc draws a pie wedge through the centre, otherwise only an outline
     * stroke.
     */
    class ProgressArc {
        public Paint progressPaint;
        public Paint trackPaint;
        public RectF bounds;
        public boolean filled;
        public int margin;
        public int strokeWidth;
        public int progressColor;
        /**
         * -90 starts the sweep at the top, since Canvas angles run clockwise from the 3 o'clock
         * position.
         */
        public int startAngle;

        public ProgressArc() {
            bounds = new RectF();
            filled = true;
            margin = 0;
            strokeWidth = 0;
            progressColor = 0xFFEF100A;//设置中间颜色
            startAngle = -90;

            progressPaint = new Paint();
            progressPaint.setAntiAlias(true);
            progressPaint.setStyle(Paint.Style.FILL);
            progressPaint.setStrokeWidth(strokeWidth);
            progressPaint.setColor(progressColor);

            trackPaint = new Paint();
            trackPaint.setAntiAlias(true);
            trackPaint.setStyle(Paint.Style.FILL);
            trackPaint.setStrokeWidth(strokeWidth);
            // The track is invisible unless it is recoloured.
            trackPaint.setColor(Color.TRANSPARENT);
        }
        //大小改变后重新计算圆弧的范围
        public void updateBounds(int width, int height) {
            if (margin != 0) {//设置了边距时
                // Half the stroke is inset so the stroke, which is centred on the bounds edge,
                // stays inside the view. For example, margin 10, stroke 20 and width 200 give
                // 20..180. This uses the strokeWidth field, which setStrokeWidth sets.
                bounds.set(margin + strokeWidth / 2, margin + strokeWidth / 2,
                        width - strokeWidth / 2 - margin, height - strokeWidth / 2 - margin);
            } else {
                // Without a margin, each side is inset by its own padding plus half the stroke;
                // e.g. padding 5 on all sides, stroke 0 and a 100x100 view give bounds 5..95.
                int paddingLeft   = CircleProgressButton.this.getPaddingLeft();
                int paddingRight  = CircleProgressButton.this.getPaddingRight();
                int paddingTop    = CircleProgressButton.this.getPaddingTop();
                int paddingBottom = CircleProgressButton.this.getPaddingBottom();

                bounds.set(paddingLeft + strokeWidth / 2, paddingTop + strokeWidth / 2,
                        width - paddingRight - strokeWidth / 2,
                        height - paddingBottom - strokeWidth / 2);
            }
        }

        public void setFilled(boolean filled) {
            this.filled = filled;
            // Both paints switch together so the track and the progress arc always share one
            // style; bounds are not recomputed here.
            if (filled) {
                progressPaint.setStyle(Paint.Style.FILL);
                trackPaint.setStyle(Paint.Style.FILL);
            } else {
                progressPaint.setStyle(Paint.Style.STROKE);
                trackPaint.setStyle(Paint.Style.STROKE);
            }
        }

        public void setProgressColor(int color) {
            progressPaint.setColor(color);
        }

        public void setStrokeWidth(int width) {
            // Only the field and the paints change; the bounds use the new width at the next
            // updateBounds, which runs from onSizeChanged, so this must be set before layout to
            // affect the insets.
            strokeWidth = width;
            progressPaint.setStrokeWidth(width);
            trackPaint.setStrokeWidth(width);
        }
    }

    /**
     * Drives the random growth. start, pause and finish are synchronized. The Handler applies each
     * increment on its own thread. JitterTask, on the Timer thread, only reads the view's progress
     * and max and posts messages.
     */
    class ProgressAnimator {
        //返回主线程的通信机制handler
        public Handler handler          = null;
        //定时器，每50ms执行一次jitterTask
        public Timer timer              = null;
        /**
         * Multiplier that start turns into the animation's max; it is taken from the view's speed
         * at each start.
         */
        private int     steps;
        public JitterTask jitterTask    = null;
        /**
         * Timer delay and interval in milliseconds; it is also the divisor in start's max formula,
         * so it must not be 0.
         */
        public int period;
        /**
         * The max in force before start replaced it; 0 means nothing is saved.
         */
        public int previousMax;
        /**
         * Running float total, so increments below 1 still add up; the view's int progress is this
         * value truncated.
         */
        public float progress;
        /**
         * Gate for the Handler: increments arriving after pause or finish are dropped.
         */
        public boolean  running;

        public ProgressAnimator() {
            running = false;
            //插入属性值记录动画是否正在进行中
            animating = false;
            //timer这里是刷新进度条更新的定时器
            timer = new Timer();
            previousMax = 0;
            period = 50;//50ms
            progress = 0.0F;
            //在主线程接收jitterTask发来的进度增量
            handler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    if (message.what == 16) { //16是JitterTask发送的消息标识
                        if (!running) //未在运行时忽略该消息
                            return;
                        else {
                            // JitterTask boxes the increment as a Float; parsing its string form
                            // gives the same value back.
                            progress += Float.parseFloat(message.obj.toString());

                            // setProgress clamps to 0..max and requests a redraw; the float total
                            // is kept so fractions are not lost.
                            setProgress((int)progress);
                            // Uses the clamped int field, so the percentage stops at 100; e.g.
                            // progress 75 of max 150 gives 50.
                            float percent = 100 * ((float)CircleProgressButton.this.progress/(float)max);//进度

                            //把进度百分比通知给WifiStrongActivity
                            if (WifiStrongActivity.mainHandler != null) {
                                Message percentMessage = WifiStrongActivity.mainHandler.obtainMessage();
                                percentMessage.what = 0x01;
                                // The cast truncates, so 49.9 percent is sent as 49.
                                percentMessage.obj = (int) (percent);
                                percentMessage.sendToTarget();
                            }

                            //达到了界面上最大进度所需的时间，停止更新进度条
                            if (progress >= max) {
                                finish();
                                // Overrides the 100.0 that finish just set, so the next start
                                // counts from zero, while the displayed value stays where finish
                                // put it.
                                progress = 0.0F;
                                if (repeat) {
                                    // finish has just cleared animating, so in this branch the
                                    // listener is always told true.
                                    if (!animating)
                                        listener.onAnimationChanged(CircleProgressButton.this, !animating);
                                }
                            }
                        }
                    }
                }
            };
        }
        //停止进度条的更新
        public synchronized void pause() {
            // Keeps max and the float total, so the next start resumes from the same progress;
            // only the pending task is cancelled, and the Timer thread stays.
            running = false;
            animating = false;
            paused = true;
            setProgress((int)progress);
            // A cancelled TimerTask cannot be scheduled again, so the reference is cleared and
            // start builds a new task with new random factors.
            if (jitterTask != null) {
                jitterTask.cancel();
                jitterTask = null;
            }
        }

        public void setSteps(int steps) {
            this.steps = steps;
        }
        //开始进度条的更新
        public synchronized void start() {
            //从成员变量speed里获取步数
            setSteps(speed);
            // Resets the paint to the starting colour, since onDraw only recolours it once
            // progress passes lowThreshold.
            arc.progressPaint.setColor(0xFFEF100A);

            // With speed 0 or below nothing is scheduled and running stays false, though the
            // colour has already been reset and setThresholds still flips paused.
            if (steps <= 0)
                return;

            // onDetachedFromWindow cancels and clears the Timer, and a cancelled Timer takes no
            // new tasks, so a new one is made here.
            if (timer == null)
                timer = new Timer();

            if (jitterTask == null)
                jitterTask = new JitterTask();

            running = true;
            animating = true;
            // The caller's max is saved for finish to restore, once, as a start after pause finds
            // the animation's max here. For example, period 50 and steps 3 give max = (2500/50)*3 = 150.
            if (previousMax == 0)
                previousMax = max;
            max = (2500 / period) * steps;

            // The first tick comes one period after start, then one every period, on the Timer's
            // own thread.
            if (timer != null && jitterTask != null)
                timer.schedule(jitterTask, period, period);
        }

        public synchronized void finish() {
            // Ends a run: the caller's max comes back, progress is marked complete and the task is
            // cancelled; previousMax returns to 0 so the next start saves again.
            running = false;
            animating = false;
            paused = false;
            max = previousMax;
            previousMax = 0;
            progress = 100.0F;
            // setProgress clamps 100 to the restored max; with the default max of 100 the circle
            // is shown full.
            CircleProgressButton.this.setProgress(100);
            if (jitterTask != null) {
                jitterTask.cancel();
                jitterTask = null;
            }
        }
        //用时只在timer定时器中每50ms定时重复刷新一次，实现进度条更新
        class JitterTask extends TimerTask {
            /**
             * Four random multipliers in 0.75..4.75, one for each progress band; they are drawn
             * once per task, so each start gets a new pace.
             */
            private double factorLow;
            private double factorMid;
            private double factorHigh;
            private double factorTop;

            public JitterTask() {
                factorLow = (0.75D + Math.random() * 4D);
                factorMid = (0.75D + Math.random() * 4D);
                factorHigh = (0.75D + Math.random() * 4D);
                factorTop = (0.75D + Math.random() * 4D);
            }
            //每个周期计算一次进度增量
            public void run() {
                double delta;

                //根据当前进度的百分比，使用不同的随机系数计算增量
                float progressRate = (float)CircleProgressButton.this.progress / (float)max;
                // Bands: up to low, between low and mid, from mid to high, and high and above;
                // e.g. factorMid 2.0 gives a step in 0..2.0 in the middle band. The rate comes
                // from the last displayed int progress.
                if (progressRate <= lowThreshold)
                    delta = (float) Math.random() * factorLow;
                else if ((progressRate > lowThreshold) && (progressRate < midThreshold))
                    delta = (float) Math.random() * factorMid;
                else if ((progressRate >= midThreshold) && (progressRate < highThreshold))
                    delta = (float) Math.random() * factorHigh;
                else if (progressRate >= highThreshold)
                    delta = (float) Math.random() * factorTop;
                else
                    delta = 0.0D;
                //通过sendToTarget把前面每次计算好的移动增量给handler
                Message message = handler.obtainMessage(16);
                message.obj = ((float)delta);
                // Only the increment is posted; every change to progress happens on the Handler's
                // thread.
                message.sendToTarget();
            }

        }
    }

    /**
     * Copied into the animator's steps at each start; set through setSpeed.
     */
    private int speed;
    /**
     * Displayed progress, kept in 0..max by setProgress.
     */
    private int progress;
    /**
     * The layout attribute sets the starting value; the animator replaces it during a run and
     * finish restores it.
     */
    private int max;
    /**
     * Fractions of max where both the arc colour and the random step band change; set by
     * setThresholds.
     */
    private float lowThreshold;
    private float midThreshold;
    private float highThreshold;
    private boolean animating = false;
    /**
     * True means the next setThresholds call pauses, false means it starts; finish clears it so
     * the following call starts.
     */
    private boolean paused = false;
    private boolean repeat = false;
    private ProgressArc arc;
    /**
     * Cached by onMeasure; while it is set, onDraw skips the track circle.
     */
    private Drawable backgroundDrawable;
    private ProgressAnimator animator;
    private ProgressListener listener;

    public CircleProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // initialize must run first: it creates arc, which the attribute handling below
        // configures, and sets max to 100 before the attribute overrides it.
        initialize();

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressButton);
        this.max = typedArray.getInteger(R.styleable.CircleProgressButton_max, 100);

        boolean filled = typedArray.getBoolean(R.styleable.CircleProgressButton_filled, true);
        int strokeWidth = typedArray.getInt(R.styleable.CircleProgressButton_strokeWidth, 20);
        arc.setFilled(filled);
        // The stroke width is only applied in outline mode; filled mode keeps width 0, so
        // updateBounds insets by padding or margin alone.
        if (!filled)
            arc.setStrokeWidth(strokeWidth);

        int paintColor = typedArray.getColor(R.styleable.CircleProgressButton_color, 0xFFEF100A);
        Log.i("", "paintColor = " + Integer.toHexString(paintColor));
        arc.setProgressColor(paintColor);

        // Read before any layout, so the first onSizeChanged already uses it; a non-zero margin
        // makes updateBounds ignore padding.
        arc.margin = typedArray.getInt(R.styleable.CircleProgressButton_margin, 0);

        typedArray.recycle();
    }

    private void initialize() {
        arc = new ProgressArc();
        // Building ProgressAnimator creates its Handler, so the view must be constructed on a
        // thread that has a Looper.
        animator = new ProgressAnimator();
        max = 100;
        progress = 0;
    }
    //setProgress之后紧接着调用的onDraw在这里！
    synchronized public void setProgress(int progress) {
        this.progress = progress;

        // e.g. -5 becomes 0, and 130 with max 100 becomes 100.
        if (progress < 0)
            this.progress = 0;

        if (this.progress > max)
            this.progress = max;

        // postInvalidate can be called from any thread, unlike invalidate.
        postInvalidate();
    }
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The full-circle track is only drawn when onMeasure found no background drawable.
        if (backgroundDrawable == null)
            canvas.drawArc(arc.bounds, 0.0F, 360F, arc.filled, arc.trackPaint);

        float sweepAngle = ((float)progress / (float)max) * (360F);//根据进度百分比计算圆弧角度

        float progressRate = ((float)progress / (float)max);

        // No branch covers rates up to lowThreshold, so the paint keeps its previous colour there;
        // e.g. thresholds 0.3, 0.6 and 0.9 with progress 45 of 100 give rate 0.45 and the first
        // branch's colour.
        if(progressRate > lowThreshold && progressRate < midThreshold)
            arc.progressPaint.setColor(0xFFEF760A);
        else if (progressRate >= midThreshold && progressRate < highThreshold)
            arc.progressPaint.setColor(0xFFEFD70B);
        else if (progressRate >= highThreshold)
            arc.progressPaint.setColor(0xFF1CF217);

        // Sweeps clockwise from the top; progress 25 of max 100 gives 90 degrees, a quarter
        // circle.
        canvas.drawArc(arc.bounds, arc.startAngle, sweepAngle, arc.filled, arc.progressPaint);

        //onDraw结束后立即调用postInvalidate刷新重画View
        postInvalidate();
    }
    //计算自定义应用控件的宽和高(在控件的显示时刻回调用onMeasure函数)
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //现规定了View 的大小
        int widthSize  = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Cached for onDraw, which skips the track when a background exists.
        backgroundDrawable = getBackground();
        //有背景时使用背景的最小尺寸
        if (backgroundDrawable != null) {
            // e.g. a 120x120 background under an AT_MOST spec of 100 measures 100x100 after
            // resolveSize, and under an EXACTLY 200 spec measures 200x200; without a background
            // the spec sizes go through as given.
            widthSize  = backgroundDrawable.getMinimumWidth();
            heightSize = backgroundDrawable.getMinimumHeight();
        }
        //调用resolveSize方法可以返回一个根据MeasureSpec测量规则而自身又不会超过最大空间的大小。
        widthSize  = resolveSize(widthSize, widthMeasureSpec);
        heightSize = resolveSize(heightSize, heightMeasureSpec);
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The timer's thread ends with the view; start makes a new timer if it runs again.
        if (animator.timer != null)
            animator.timer.cancel();
        animator.timer = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int old_w, int old_h) {
        super.onSizeChanged(w, h, old_w, old_h);
        // Bounds are only recomputed on a size change, so later margin or stroke changes show at
        // the next resize.
        arc.updateBounds(w, h);
    }

    /**
     * Called from the Handler when a run finishes with repeat set, with animating true.
     */
    public interface ProgressListener {
        public void onAnimationChanged(CircleProgressButton button, boolean animating);
    }
    //刷新进度条的增长速度
    public void setSpeed(int speed){this.speed=speed;}
    //设置进度颜色的阈值，并切换进度条的开始和暂停
    public void setThresholds(float lowThreshold, float midThreshold, float highThreshold) {
        this.lowThreshold = lowThreshold;
        this.midThreshold = midThreshold;
        this.highThreshold = highThreshold;
        //开始进度条的更新
        if ((!paused))
            animator.start();
        else
            //停止进度条的更新
            animator.pause();

        // Flips after every call, so calls alternate between start and pause; pause sets paused to
        // true and this line turns it back to false, so the call after a pause starts again.
        paused = (!paused);
    }
}
