/*
 * Lets the user draw red freehand strokes over a copy of a given bitmap. init must run first: it
 * makes a mutable ARGB_8888 copy and sets up the paint, and before that, touches are ignored and
 * nothing is drawn. Each touch from down to up becomes one Path, smoothed with quadratic segments,
 * and is saved in a list that onDraw replays over the bitmap along with the stroke in progress.
 */
package cn.com.quararix.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class HandWriteView extends View {

	/**
	 * Minimum move, in pixels along either axis, before a segment is added; smaller jitter is
	 * dropped.
	 */
	private static final float TOUCH_TOLERANCE = 4;

	public HandWriteView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public HandWriteView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HandWriteView(Context context) {
		super(context);
	}

	private int screenWidth;
	private int screenHeight;

	private Bitmap mBitmap;
	private Path mPath;
	private Canvas mCanvas;
	private Paint mBitmapPaint;
	private Paint mPaint;
	private float mX;
	private float mY;

	private class DrawPath {
		public Path path;
		public Paint paint;
	}

	private DrawPath dp;
	/**
	 * Static, so one list serves every instance, and each init call replaces it, discarding
	 * earlier strokes.
	 */
	private static List<DrawPath> savePath;

	public void init(Bitmap bt) {
		screenWidth = bt.getWidth();
		screenHeight = bt.getHeight();
		mBitmap = Bitmap.createBitmap(bt);
		mBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);

		mCanvas = new Canvas();

		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);// 消除锯齿
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.SQUARE);
		mPaint.setColor(Color.RED);// 画笔颜色
		mPaint.setStrokeWidth(5);// 画笔宽度
		savePath = new ArrayList<DrawPath>();
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (this.mBitmap == null) {
			return;
		}

		float density = this.getContext().getApplicationContext()
				.getResources().getDisplayMetrics().density;
		// The bitmap is drawn 48 × density pixels above the top edge; at density 2 it starts at y
		// = −96.
		canvas.drawBitmap(mBitmap, 0, 0 - 48 * density, mBitmapPaint);
		for (DrawPath dp : savePath) {
			canvas.drawPath(dp.path, mPaint);
		}

		if (mPath != null) {
			canvas.drawPath(mPath, mPaint);
		}
	}

	private void touch_start(float x, float y) {
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
	}

	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(mY - y);

		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			// Curves to the midpoint, using the last point as control: from (0, 0) a touch at (10,
			// 0) adds control (0, 0) and end (5, 0).
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;
		}
	}

	private void touch_up() {
		// Ends the stroke at the last accepted point before saving it; clearing mPath stops onDraw
		// from drawing it as in progress.
		mPath.lineTo(mX, mY);

		mCanvas.drawPath(mPath, mPaint);
		savePath.add(dp);
		mPath = null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mCanvas == null) {
			return true;
		}
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mPath = new Path();
			dp = new DrawPath();
			dp.path = mPath;
			dp.paint = mPaint;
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
		// Every event is consumed so the view keeps getting the move and up events of the gesture.
		return true;
	}
}
