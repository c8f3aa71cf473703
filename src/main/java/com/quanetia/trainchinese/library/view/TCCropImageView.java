/*
 * Shows a bitmap with a crop frame whose coordinates are kept in bitmap pixels, not view pixels.
 * setImageBitmap places the frame in the centre at initialFrameScale of each side. Touches are
 * mapped back through the inverse of the image matrix to move the frame or one corner within the
 * bitmap. onDraw maps the frame forward through the same matrix to shade everything outside it.
 * getCroppedBitmap cuts out the framed part, and rotateImage replaces the bitmap, which also
 * resets the frame.
 */
package com.quanetia.trainchinese.library.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An image with a crop frame over it. Dragging inside the frame moves it, dragging near a corner
 * moves that corner. The frame is kept in the image's own pixels.
 */
public class TCCropImageView extends ImageView {

	/**
	 * The only turn offered is a quarter turn; degrees is handed straight to Matrix.setRotate.
	 */
	public enum RotateDegrees {
		ROTATE_90D(90);

		final int degrees;

		RotateDegrees(int degrees) {
			this.degrees = degrees;
		}
	}

	/**
	 * Smallest side of the frame, in bitmap pixels, because it is compared with touch points
	 * already mapped into the bitmap.
	 */
	private static final float MIN_FRAME = 16;
	/**
	 * Grab distance around a corner in dp; it is converted to screen pixels and then to bitmap
	 * pixels on each touch down.
	 */
	private static final float CORNER_TOUCH_DP = 24;

	private Bitmap bitmap;
	private RectF frame;
	private float initialFrameScale = 1;
	// -1 nothing, 0-3 a corner (left-top, right-top, right-bottom, left-bottom), 4 the whole frame
	private int dragging = -1;
	/**
	 * Last touch point in bitmap pixels, updated on every event so that a move's delta is measured
	 * from the previous event.
	 */
	private float lastX, lastY;
	private final Paint framePaint = new Paint(), shadePaint = new Paint();

	public TCCropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setColor(Color.WHITE);
		// The stroke is 2 dp wide at any screen density.
		framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		shadePaint.setColor(0x99000000);
	}

	/** The frame's share of the image's width and height when an image is set; at most the whole image. */
	public void setInitialFrameScale(float scale) {
		// Only setImageBitmap reads this, so it must be set before the image to take effect.
		this.initialFrameScale = scale;
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		super.setImageBitmap(bitmap);
		if (bitmap == null) {
			frame = null;
			return;
		}
		// Scales above 1 are capped at the whole image. With scale 0.8 and a 1000×500 bitmap, the
		// frame runs from 100,50 to 900,450.
		float scale = Math.min(initialFrameScale, 1), w = bitmap.getWidth(), h = bitmap.getHeight();
		frame = new RectF(w * (1 - scale) / 2, h * (1 - scale) / 2, w * (1 + scale) / 2, h * (1 + scale) / 2);
	}

	public Bitmap getImageBitmap() {
		return bitmap;
	}

	/** The frame in the image's pixels. */
	public RectF getActualCropRect() {
		// Returns a copy, so callers cannot move the frame by changing it.
		return frame == null ? null : new RectF(frame);
	}

	/** The part of the image inside the frame (the image itself when the frame covers all of it). */
	public Bitmap getCroppedBitmap() {
		if (bitmap == null)
			return null;
		// Rounding can push the right or bottom edge one pixel past the bitmap: left 100.5 rounds
		// to 101 and width 899.5 to 900, reaching 1001 on a 1000-wide bitmap, so width and height
		// are capped at what remains.
		int left = Math.round(frame.left), top = Math.round(frame.top);
		return Bitmap.createBitmap(bitmap, left, top,
				Math.min(Math.round(frame.width()), bitmap.getWidth() - left), Math.min(Math.round(frame.height()), bitmap.getHeight() - top));
	}

	/** Turns the image clockwise; the frame starts again on the turned image. */
	public void rotateImage(RotateDegrees degrees) {
		if (bitmap == null)
			return;
		Matrix matrix = new Matrix();
		matrix.setRotate(degrees.degrees);
		// setImageBitmap stores the turned bitmap and builds a new centred frame, since the old
		// frame's coordinates no longer fit; filtering is on.
		setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (frame == null)
			return;
		// Both the whole bitmap and the frame are mapped from bitmap pixels to where the drawable
		// sits in the view.
		RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), shown = new RectF(frame);
		getImageMatrix().mapRect(image);
		getImageMatrix().mapRect(shown);
		canvas.save();
		// The image matrix leaves out the padding, so the drawing is shifted by it, as ImageView
		// shifts the drawable.
		canvas.translate(getPaddingLeft(), getPaddingTop());
		// The image outside the frame is shaded
		canvas.drawRect(image.left, image.top, image.right, shown.top, shadePaint);
		canvas.drawRect(image.left, shown.bottom, image.right, image.bottom, shadePaint);
		// The side bands span only the frame's height, so they never overlap the top and bottom
		// bands.
		canvas.drawRect(image.left, shown.top, shown.left, shown.bottom, shadePaint);
		canvas.drawRect(shown.right, shown.top, image.right, shown.bottom, shadePaint);
		canvas.drawRect(shown, framePaint);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false lets the touch pass on when there is nothing to crop.
		if (!isEnabled() || frame == null)
			return false;
		// The touch in the image's pixels
		Matrix toImage = new Matrix();
		// The inverse of the image matrix turns view points, minus the padding, into bitmap
		// pixels.
		getImageMatrix().invert(toImage);
		float[] point = {event.getX() - getPaddingLeft(), event.getY() - getPaddingTop()};
		toImage.mapPoints(point);
		float x = point[0], y = point[1];
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// mapRadius scales the grab distance into bitmap pixels, so the grab area looks the
			// same at any zoom.
			float reach = toImage.mapRadius(CORNER_TOUCH_DP * getResources().getDisplayMetrics().density);
			float[] corners = {frame.left, frame.top, frame.right, frame.top, frame.right, frame.bottom, frame.left, frame.bottom};
			// A touch inside the frame drags the whole frame unless it is also near a corner; on a
			// small frame with several corners in reach, the last one in the loop wins.
			dragging = frame.contains(x, y) ? 4 : -1;
			for (int i = 0; i < 4; i++)
				if (Math.abs(x - corners[2 * i]) <= reach && Math.abs(y - corners[2 * i + 1]) <= reach)
					dragging = i;
			break;
		case MotionEvent.ACTION_MOVE:
			float w = bitmap.getWidth(), h = bitmap.getHeight();
			if (dragging == 4) {
				// Each delta is clamped so the frame stays inside the bitmap: with frame.left at
				// 10 and a move of -30, the offset becomes -10.
				frame.offset(Math.max(-frame.left, Math.min(x - lastX, w - frame.right)),
						Math.max(-frame.top, Math.min(y - lastY, h - frame.bottom)));
			} else if (dragging >= 0) {
				// Corners 0 and 3 own the left edge and 1 and 2 the right; each edge stays within
				// the bitmap and at least MIN_FRAME from the opposite edge.
				if (dragging == 0 || dragging == 3)
					frame.left = Math.max(0, Math.min(x, frame.right - MIN_FRAME));
				else
					frame.right = Math.min(w, Math.max(x, frame.left + MIN_FRAME));
				if (dragging == 0 || dragging == 1)
					frame.top = Math.max(0, Math.min(y, frame.bottom - MIN_FRAME));
				else
					frame.bottom = Math.min(h, Math.max(y, frame.top + MIN_FRAME));
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = -1;
			break;
		}
		// The point is recorded on down as well, so the first move's delta starts at the
		// touch-down point.
		lastX = x;
		lastY = y;
		// Consuming every event, down included, keeps move and up events coming to this view.
		return true;
	}
}
