/*
 * ScrollView that forwards each onScrollChanged call to one optional MHLScrollViewListener and
 * reports whether its first child is taller than the space it is shown in.
 */
package com.dalroto;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.dalroto.interfaces.MHLScrollViewListener;

public class MHLScrollView extends ScrollView {
    private MHLScrollViewListener scrollViewListener = null;

    public MHLScrollView(Context context) {
        super(context);
    }

    public MHLScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MHLScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(MHLScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (scrollViewListener != null) {
            scrollViewListener.onScroll(this, x, y, oldX, oldY);
        }
    }
    
    /**
     * Scrollable when the view height is less than the child height plus vertical padding: height
     * 500, child 480, padding 10 and 20 gives 500 < 510, so true. No child gives false.
     */
    public boolean canScroll() {
        View child = getChildAt(0);
        if (child != null) {
            int childHeight = (child).getHeight();
            return getHeight() < (childHeight + getPaddingTop() + getPaddingBottom());
        }
        return false;
    }
}
