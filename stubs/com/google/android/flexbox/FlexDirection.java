/* Replacement for flexbox's direction values (the served flexbox is built for androidx); PingActivity passes 0 for ROW. */
package com.google.android.flexbox;

public interface FlexDirection {
    int ROW = 0;
}
