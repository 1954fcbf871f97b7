/*
 * Callback receiving a scroll view's new and previous scroll positions.
 */
package com.dalroto.interfaces;

import com.dalroto.MHLScrollView;

public interface MHLScrollViewListener {
    void onScroll(MHLScrollView scrollView, int x, int y, int oldx, int oldy);
}
