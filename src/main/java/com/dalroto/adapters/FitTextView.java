package com.dalroto.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A TextView that shrinks its text size until the text fits its width. The size it was inflated
 * with is the largest it uses, so a shorter text grows back up to it.
 */
public class FitTextView extends AppCompatTextView {

    private final float maxTextSize;
    private final Paint testPaint = new Paint();

    public FitTextView(Context context, AttributeSet aSet) {
        super(context, aSet);
        maxTextSize = getTextSize();
    }

    private void refitText(CharSequence text, int width) {
        int available = width - getPaddingLeft() - getPaddingRight();
        // Nothing to fit against before the first layout (this also covers setText calls made
        // while the superclass constructor runs).
        if (available <= 0 || text == null) {
            return;
        }
        testPaint.set(getPaint());
        testPaint.setTextSize(maxTextSize);
        float textWidth = testPaint.measureText(text, 0, text.length());
        float size = maxTextSize;
        if (textWidth > available) {
            // Text width grows in proportion to the text size.
            size = (float) Math.floor(maxTextSize * available / textWidth);
        }
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refitText(text, getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            refitText(getText(), w);
        }
    }
}
