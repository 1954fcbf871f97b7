/*
 * A seek bar that draws its progress, divided by ten and shown with one decimal, as text at its
 * left edge before drawing the bar itself.
 */
package com.dalroto;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class SeekBarHint extends SeekBar {

	public SeekBarHint(Context context) {
		super(context);
	}

	public SeekBarHint(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SeekBarHint(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected synchronized void onDraw(Canvas canvas) {
		int offSet = this.getHeight() / 2 + 3;

		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(15);

		// Example: progress 37 shows as 3.7, and the default locale picks the decimal separator.
		String string = String.format("%.1f", (float) (this.getProgress()) / 10.0);

		canvas.drawText(string, 0, offSet, paint);

		super.onDraw(canvas);
	}

}
