/*
 * Adds no behaviour: the only constructor passes the context to LinearLayoutManager, which keeps
 * its default, non-reversed order.
 */
package com.dralario.passview.myview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Vertical list layout manager of the app's lists.
 */
public class MyLayoutManager extends LinearLayoutManager {

    public MyLayoutManager(Context context) {
        super(context);
    }
}
