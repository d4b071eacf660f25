/*
 * Extends WebView to pass scroll deltas and touch down and up events to optional listeners. No
 * event is consumed here, so WebView's own handling still runs.
 */
package com.dralario.passview.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * 监听 WebView 的滚动和 TouchEvent 事件
 */
public class ClickableWebView extends WebView {
    public interface ScrollListener{void onScrolled(int dx, int dy);}
    private ScrollListener scrollListener;

    public interface TouchListener{ void onTouchDown();void onTouchUp();}
    private TouchListener touchListener;

    public ClickableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    //通过ScrollListener通知滚动的距离
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Reports the change since the previous position; e.g. scrolling from y 100 to 160 reports
        // dy 60.
        if (scrollListener != null)
            scrollListener.onScrolled(l -oldl, t -oldt);
    }
    //通过TouchListener通知按下和抬起事件
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the first finger's ACTION_DOWN and the last finger's ACTION_UP match; extra fingers
        // use other action codes.
        if (event.getAction() == MotionEvent.ACTION_DOWN && touchListener !=null)
            touchListener.onTouchDown();
        if (event.getAction() == MotionEvent.ACTION_UP && touchListener != null)
            touchListener.onTouchUp();
        // WebView's own result is returned, so the listeners never block scrolling or clicks.
        return super.onTouchEvent(event);
    }
}
