/* Replacement for flexbox's direction values (the served flexbox is built for androidx); PingActivity and BrowsePingActivity pass ROW. */
package com.google.android.flexbox;

public interface FlexDirection {
    int ROW = 0;
}
