/*
 * Replacement for the DragNDrop list library's DragNDropListView (not served by any package
 * registry): a ListView whose rows are reordered by dragging them by their left-hand end, where
 * the rows show their move handle. While a row is dragged, a picture of it follows the finger;
 * on release the DropListener gets the row's old and new adapter positions. Touches elsewhere on
 * a row (taps, long presses, scrolling) work as in any ListView.
 */
package com.ericharlow.DragNDrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragNDropListView extends ListView {

    // Width of the handle area at the left of each row, in dp (row padding plus the handle icon).
    private static final int HANDLE_WIDTH_DP = 40;

    private DropListener dropListener;
    private RemoveListener removeListener;
    private DragListener dragListener;

    private int startPosition = INVALID_POSITION;
    private View dragItem;
    private Bitmap dragBitmap;
    private int dragOffsetY;
    private int dragY;
    private final Paint dragPaint = new Paint();

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragPaint.setAlpha(192);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    /** Kept for callers; no gesture of this list removes a row. */
    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    public void setDragListener(DragListener listener) {
        dragListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taking the touch here keeps the row itself from handling a touch on its handle.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (startPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragY = y;
                if (dragListener != null) {
                    dragListener.onDrag(x, y, this);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                stopDrag(y, true);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag(y, false);
                break;
        }
        return true;
    }

    private boolean startDrag(int x, int y) {
        float handleWidth = HANDLE_WIDTH_DP * getResources().getDisplayMetrics().density;
        if (dropListener == null || x > handleWidth) {
            return false;
        }
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            return false;
        }
        View item = getChildAt(position - getFirstVisiblePosition());
        if (item == null || item.getWidth() <= 0 || item.getHeight() <= 0) {
            return false;
        }
        // A picture of the row is drawn at the finger while the row itself may be hidden.
        dragBitmap = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
        item.draw(new Canvas(dragBitmap));
        dragOffsetY = y - item.getTop();
        dragY = y;
        dragItem = item;
        startPosition = position;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (dragListener != null) {
            dragListener.onStartDrag(item);
        }
        invalidate();
        return true;
    }

    private void stopDrag(int y, boolean drop) {
        int from = startPosition;
        startPosition = INVALID_POSITION;
        if (dragListener != null) {
            dragListener.onStopDrag(dragItem);
        }
        dragItem = null;
        dragBitmap.recycle();
        dragBitmap = null;
        invalidate();

        if (drop && dropListener != null) {
            dropListener.onDrop(from, positionAt(y));
        }
    }

    /**
     * The position of the shown row at height y. A divider counts with the row below it; above
     * the first shown row or below the last one, that row is taken.
     */
    private int positionAt(int y) {
        int count = getChildCount();
        for (int i = 0; i < count - 1; i++) {
            if (y < getChildAt(i).getBottom()) {
                return getFirstVisiblePosition() + i;
            }
        }
        return getFirstVisiblePosition() + Math.max(count - 1, 0);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragBitmap != null) {
            canvas.drawBitmap(dragBitmap, 0, dragY - dragOffsetY, dragPaint);
        }
    }
}
