/*
 * Text view whose three constructors all apply one fixed look: horizontally centred black text,
 * 5-pixel padding on each side and text size 18 scaled pixels.
 */
package com.dalroto;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

public class CenterTextView extends AppCompatTextView {

    public CenterTextView(Context context) {
        super(context);
        init();
    }

    public CenterTextView(Context context, AttributeSet aSet) {
        super(context, aSet);
        init();
    }

    public CenterTextView(Context aContext, AttributeSet aSet, int arg2) {
        super(aContext, aSet, arg2);
        init();
    }

    /**
     * Runs after the superclass constructor, so these values replace any gravity, colour, padding
     * or text size given in XML attributes.
     */
    private void init() {
        setGravity(Gravity.CENTER_HORIZONTAL);
        setTextColor(Color.BLACK);
        setPadding( 5, 5, 5, 5); //left,top,right,bottom
        setTextSize(18);
    }
}
