/* Replacement for flexbox's wrap values (the served flexbox is built for androidx); PingActivity and BrowsePingActivity pass WRAP. */
package com.google.android.flexbox;

public interface FlexWrap {
    int WRAP = 1;
}
