/*
 * Lets a finger paint into an off-screen bitmap and shows a blue ring that follows the touch
 * point. onSizeChanged creates the bitmap and clips its canvas to a path of a rectangle and an
 * oval spanning the view; when touch is enabled, moves extend a path that is drawn into that
 * bitmap, and onDraw copies the bitmap and ring to the screen. The stroke Paint comes from
 * setmPaint.
 */
package com.dalroto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DrawingView extends View {

	Context context;
	private Paint mPaint;
	private Path mPath;
	private Paint mBitmapPaint;
	private Paint circlePaint;
	private Path circlePath;
	private Bitmap mBitmap;
	private Canvas mCanvas;
	/**
	 * Minimum move in pixels on either axis before a segment is added; smaller moves are ignored.
	 */
	private static final float TOUCH_TOLERANCE = 1;
	public int width;
	public int height;
	private float mX, mY;
	/**
	 * False by default, so the view ignores drawing until setTouchable(true) is called.
	 */
	private boolean touchable;
	private boolean draw_path;
	

	public DrawingView(Context aContext, AttributeSet attrs, int defStyle) {
		super(aContext, attrs, defStyle);
		context = aContext;
		mPath = new Path();
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		circlePaint = new Paint();
		circlePath = new Path();
		circlePaint.setAntiAlias(true);
		circlePaint.setColor(Color.BLUE);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeJoin(Paint.Join.MITER);
		circlePaint.setStrokeWidth(4f);

		draw_path = true;
	}

	public DrawingView(Context arg0, AttributeSet arg1) {
		super(arg0, arg1);
		context = arg0;
		mPath = new Path();
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		circlePaint = new Paint();
		circlePath = new Path();
		circlePaint.setAntiAlias(true);
		circlePaint.setColor(Color.BLUE);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeJoin(Paint.Join.MITER);
		circlePaint.setStrokeWidth(4f);

		draw_path = true;
	}

	public DrawingView(Context arg0) {
		super(arg0);
		context = arg0;
		mPath = new Path();
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		circlePaint = new Paint();
		circlePath = new Path();
		circlePaint.setAntiAlias(true);
		circlePaint.setColor(Color.BLUE);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeJoin(Paint.Join.MITER);
		circlePaint.setStrokeWidth(4f);

		draw_path = true;
	}

	/**
	 * The touch handlers use this paint without a null check, so it must be set before touch is
	 * enabled.
	 */
	public void setmPaint(Paint mPaint) {
		this.mPaint = mPaint;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new bitmap replaces the old one on each size change, discarding everything drawn;
		// clearDrawing relies on this.
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);

		Path p = new Path();

		RectF rect = new RectF(0, getHeight(), getWidth(), 0);
		p.addRect(new RectF(0, getHeight(), getWidth(), getHeight() / 2), Path.Direction.CW);
		p.addOval(rect, Path.Direction.CW);
		// Clipping the bitmap canvas limits every later stroke to the path's area.
		mCanvas.clipPath(p);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The bitmap holds the strokes; the ring is drawn on top and never into the bitmap.
		canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
		canvas.drawPath(circlePath, circlePaint);
		super.onDraw(canvas);
	}

	public void setTouchable(boolean touchable) {
		this.touchable = touchable;
	}

	/**
	 * Clears by rebuilding the bitmap through onSizeChanged with the current size, with the
	 * drawing cache switched off around it.
	 */
	public void clearDrawing() {
		this.setDrawingCacheEnabled(false);
		onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		invalidate();
		this.setDrawingCacheEnabled(true);
	}

	private void touch_start(float x, float y) {
		mPath.reset();
		// Each stroke starts a fresh path and sets the shared paint to cyan.
		mPaint.setColor(Color.CYAN);
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
	}

	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			// Curves from the last point toward the midpoint with the new point, then adds a line
			// back to the last point.
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mPath.lineTo(mX, mY);

			// The whole path since touch down is drawn again on each move, so earlier segments are
			// painted over themselves.
			mCanvas.drawPath(mPath, mPaint);

			mX = x;
			mY = y;

			circlePath.reset();
			// Ring of radius 30 centred on the latest point.
			circlePath.addCircle(mX, mY, 30, Path.Direction.CW);
		}
	}

	public float getXcenter() {
		// Integer division before the float conversion: width 101 gives 50.0.
		return this.getWidth() / 2;
	}

	public float getYcenter() {
		return this.getHeight() / 2;
	}

	private void touch_up() {
		circlePath.reset();
		// The paint stays transparent until the next touch down sets cyan again.
		mPaint.setColor(Color.TRANSPARENT);
		mPath.reset();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		if (touchable) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touch_start(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				touch_move(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				touch_up();
				invalidate();
				break;
			}
		}
		// Returns true even when not touchable, so this view consumes every touch sequence.
		return true;
	}

}
