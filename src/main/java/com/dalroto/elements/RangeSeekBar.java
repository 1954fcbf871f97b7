/*
 * A two-thumb range control drawn by hand. Thumb positions are kept as fractions in normalizedMin
 * and normalizedMax, mapped to x coordinates between lineLeft and lineRight for drawing and hit
 * testing, and turned back into the creator's Number type only when the listener is called. On
 * touch down onTouchEvent picks the nearer thumb, trackTouch moves it and redraws on each event,
 * and notifyListener reports the range.
 */
package com.dalroto.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A seek bar with two thumbs that select a range between an absolute minimum and maximum. It draws
 * a line, the selected part of it and the two thumbs; a touch drags the thumb nearer to it. The
 * listener hears of the new range on release, and on every move when notifyWhileDragging is set.
 */
public class RangeSeekBar<T extends Number> extends ImageView {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    /**
     * States of pressedThumb; NO_THUMB means no drag is in progress, so move and up events are
     * ignored.
     */
    private static final int NO_THUMB = 0;
    private static final int MIN_THUMB = 1;
    private static final int MAX_THUMB = 2;
    private static final int ACTIVE_COLOR = Color.rgb(51, 181, 229);

    /**
     * Kept only so normalizedToValue can tell which Number subclass to return; the arithmetic uses
     * the two doubles below.
     */
    private final T absoluteMinValue;
    private final double absoluteMin;
    private final double absoluteMax;
    // Thumb positions as fractions of the bar: 0 is the absolute minimum, 1 the absolute maximum.
    private double normalizedMin = 0d;
    /**
     * Starting at 0 and 1, a new bar selects the whole range.
     */
    private double normalizedMax = 1d;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float lineHeight;
    private final float verticalPadding;

    private int pressedThumb = NO_THUMB;
    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMin = absoluteMinValue.doubleValue();
        this.absoluteMax = absoluteMaxValue.doubleValue();

        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 12 * density;
        lineHeight = 4 * density;
        verticalPadding = 8 * density;
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 200dp is used only when the parent leaves the width unspecified; any other spec takes
        // its given size.
        int width = (int) (200 * getResources().getDisplayMetrics().density);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        // Tall enough for a thumb plus padding above and below, 40dp in all; a given height can
        // shrink this but never enlarge it.
        int height = (int) (2 * thumbRadius + 2 * verticalPadding);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Grey full line, then the active colour between the thumbs, then the thumbs, so the
        // thumbs are drawn on top of the line.
        float centerY = getHeight() / 2f;
        float minX = normalizedToScreen(normalizedMin);
        float maxX = normalizedToScreen(normalizedMax);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(lineLeft(), centerY - lineHeight / 2, lineRight(), centerY + lineHeight / 2, paint);

        paint.setColor(ACTIVE_COLOR);
        canvas.drawRect(minX, centerY - lineHeight / 2, maxX, centerY + lineHeight / 2, paint);

        drawThumb(canvas, minX, centerY, pressedThumb == MIN_THUMB);
        drawThumb(canvas, maxX, centerY, pressedThumb == MAX_THUMB);
    }

    /**
     * A filled disc (active colour while pressed) with a ring on it. The ring's stroke is
     * lineHeight/2 wide and centred on a radius of thumbRadius - lineHeight/4, so its outer edge
     * lands exactly on thumbRadius.
     */
    private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(pressed ? ACTIVE_COLOR : Color.WHITE);
        canvas.drawCircle(x, y, thumbRadius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineHeight / 2);
        paint.setColor(ACTIVE_COLOR);
        canvas.drawCircle(x, y, thumbRadius - lineHeight / 4, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_MASK removes the pointer index bits, and other actions such as a second finger
        // fall through unhandled. Returning true for every event keeps the rest of the gesture
        // coming to this view.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A down event always picks a thumb, so touching anywhere on the bar jumps the
                // nearer thumb to the finger.
                pressedThumb = nearerThumb(event.getX());
                setPressed(true);
                // Keeps a scrolling parent from taking the gesture while a thumb is dragged.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                trackTouch(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != NO_THUMB) {
                    trackTouch(event.getX());
                    if (notifyWhileDragging) {
                        notifyListener();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Release applies the final position and reports once, whether or not the listener
                // was told during the drag.
                if (pressedThumb != NO_THUMB) {
                    trackTouch(event.getX());
                    pressedThumb = NO_THUMB;
                    setPressed(false);
                    notifyListener();
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel ends the press without telling the listener, although the thumb stays
                // where the last move left it.
                pressedThumb = NO_THUMB;
                setPressed(false);
                invalidate();
                break;
        }
        return true;
    }

    /**
     * When both thumbs sit on the same spot, a touch left of them takes the minimum thumb and a
     * touch right of them the maximum one, so they can always be pulled apart.
     */
    private int nearerThumb(float x) {
        float minX = normalizedToScreen(normalizedMin);
        float distanceToMin = Math.abs(x - minX);
        float distanceToMax = Math.abs(x - normalizedToScreen(normalizedMax));
        // With both thumbs at x=100, a touch at 90 is equally far from both and left of minX, so
        // it takes the minimum thumb; a touch at 110 takes the maximum one.
        if (distanceToMin < distanceToMax || (distanceToMin == distanceToMax && x < minX)) {
            return MIN_THUMB;
        }
        return MAX_THUMB;
    }

    // The thumbs cannot cross: the minimum stays at or below the maximum.
    private void trackTouch(float x) {
        double value = screenToNormalized(x);
        if (pressedThumb == MIN_THUMB) {
            // If the maximum is at 0.6 and the minimum is dragged to 0.8, the minimum stops at
            // 0.6.
            normalizedMin = Math.min(value, normalizedMax);
        } else if (pressedThumb == MAX_THUMB) {
            normalizedMax = Math.max(value, normalizedMin);
        }
        invalidate();
    }

    private void notifyListener() {
        if (listener != null) {
            // Values are converted from fractions only here, at report time.
            listener.onRangeSeekBarValuesChanged(this, normalizedToValue(normalizedMin), normalizedToValue(normalizedMax));
        }
    }

    /**
     * The line is inset by thumbRadius on each side, so a thumb at 0 or 1 is drawn entirely inside
     * the padding.
     */
    private float lineLeft() {
        return getPaddingLeft() + thumbRadius;
    }

    private float lineRight() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    private float normalizedToScreen(double normalized) {
        return (float) (lineLeft() + normalized * (lineRight() - lineLeft()));
    }

    private double screenToNormalized(float x) {
        float width = lineRight() - lineLeft();
        // Before layout the width can be zero or negative, and returning 0 avoids dividing by it.
        if (width <= 0) {
            return 0d;
        }
        // Clamped to 0..1, so dragging past either end pins the thumb at that end.
        return Math.min(1d, Math.max(0d, (x - lineLeft()) / width));
    }

    // Gives the value back in the same Number type the bar was created with.
    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        // For an Integer bar from 0 to 100, a fraction of 0.255 gives 25.5, which rounds to 26.
        double value = absoluteMin + normalized * (absoluteMax - absoluteMin);
        if (absoluteMinValue instanceof Long) {
            return (T) Long.valueOf(Math.round(value));
        } else if (absoluteMinValue instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(value));
        } else if (absoluteMinValue instanceof Float) {
            return (T) Float.valueOf((float) value);
        }
        return (T) Double.valueOf(value);
    }
}
