package com.quanetia.trainchinese.library.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.quanetia.trainchinese.shared.model.TCPath;

import java.util.ArrayList;

/**
 * Square drawing surface that records finger strokes as TCPath line segments and can return them
 * normalised to the unit square.
 */
public class TCDrawingArea extends View {
	
	public interface OnDrawingChangeListener {
		public void onDrawingChanged(ArrayList<TCPath> newDrawnPaths);
	}
	
	/**
	 * The path width and minimum move distance are in raw pixels, not dp.
	 */
	private static final float kTCDrawPathWidth = 4.0f;
	private static final float kTCMinimumDrawDistance = 3.0f;
	private static final int kTCDrawingPadding = 2; // padding, in raw pixels, around the drawing area, to keep things neat
	
	private Paint drawAreaFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint drawAreaFrameBorderPaint;
	private Paint paint;
	
	private ArrayList<TCPath> paths;
	private TCPath drawingPath;
	/**
	 * Bounds in effect when the last stroke was added; null means no stroke has been added yet,
	 * and it doubles as that flag.
	 */
	private RectF drawingFrameOnAdd;
	private float downX;
	private float downY;
	private OnDrawingChangeListener listener;

	public TCDrawingArea(Context context) {
		super(context);
		
		drawAreaFramePaint.setColor(Color.argb(50, 0, 0, 0));
		drawAreaFramePaint.setStyle(Paint.Style.FILL);
		
		drawAreaFrameBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		drawAreaFrameBorderPaint.setColor(Color.argb(100, 255, 255, 255));
		drawAreaFrameBorderPaint.setStrokeJoin(Paint.Join.ROUND);
		drawAreaFrameBorderPaint.setStrokeWidth(2.0f);
		drawAreaFrameBorderPaint.setStyle(Paint.Style.STROKE);
		
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(kTCDrawPathWidth);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.BEVEL);
		
		paths = new ArrayList<TCPath>();
		drawingPath = null;
		drawingFrameOnAdd = null;
	}
	
	public void addPaths(ArrayList<TCPath> pathsToAdd) {
		// The paths come normalised as getPaths gives them; they are placed in the current frame, or in the unit
		// square until the view has a size, and resizePaths brings them to the view's square.
		RectF frame = (drawingFrameOnAdd != null ? drawingFrameOnAdd : new RectF(0, 0, 1, 1));
		for (TCPath p : pathsToAdd) {
			// An empty drawing decodes as one empty path, which is no stroke
			if (p.size() > 0) {
				paths.add(new TCPath(p.getLinesTransformedBy(frame.left, frame.bottom, frame.width(), -frame.height(), false)));
			}
		}
		drawingFrameOnAdd = frame;
		if (getWidth() > 0) {
			resizePaths();
		}
		invalidate();
	}
	
	public void setOnDrawingChangeListener(OnDrawingChangeListener listenerToSet) {
		listener = listenerToSet;
	}
	
	public void clear() {
		paths.clear();
		invalidate();
	}
	
	public void undoLast() {
		int pathCount = paths.size();
		if (pathCount > 0) {
			paths.remove(pathCount - 1);
		}
		invalidate();
	}
	
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		resizePaths();
	}
	
	/**
	 * Strokes are stored in view pixels, so a size change maps them from the old square to the new
	 * one: subtract the old origin and divide by the old size to get 0..1, then scale and offset
	 * into the new square.
	 */
	private void resizePaths() {
		// If we're resized while we have paths, make sure the paths also resize
		if (drawingFrameOnAdd == null) return; // No point, no paths
		
		RectF drawingBounds = getDrawingBounds();
		// Any stroke in progress was recorded against the old bounds, so it is dropped rather than
		// rescaled.
		drawingPath = null; // don't want to use old frames for this path
		float oldFrameWidth = drawingFrameOnAdd.width();
		float oldFrameHeight = drawingFrameOnAdd.height();
		float newFrameWidth = drawingBounds.width();
		float newFrameHeight = drawingBounds.height();
		if (oldFrameWidth != newFrameWidth || oldFrameHeight != newFrameHeight
				|| drawingFrameOnAdd.left != drawingBounds.left || drawingFrameOnAdd.top != drawingBounds.top) {
			for (TCPath p : paths) {
				p.transformBy(-drawingFrameOnAdd.left, -drawingFrameOnAdd.top, 1.0f / oldFrameWidth, 1.0f / oldFrameHeight, true);
				p.transformBy(drawingBounds.left, drawingBounds.top, newFrameWidth, newFrameHeight, false);
			}
			drawingFrameOnAdd = drawingBounds;
			invalidate();
		}
	}
	
	public ArrayList<TCPath> getPaths() {
		ArrayList<TCPath> normalisedPaths = new ArrayList<TCPath>();

		if (drawingFrameOnAdd == null) {
			return normalisedPaths; // no paths, no frame, return empty
		}
		
		// Normalise lines relative to the bounds the strokes are stored in, with the y axis flipped
		RectF drawingFrame = drawingFrameOnAdd;
		float fx = drawingFrame.left;
		float fy = drawingFrame.top;
		float fw = drawingFrame.right - fx;
		float fh = drawingFrame.bottom - fy;
		for (TCPath p : paths) {
			normalisedPaths.add(new TCPath(p.getLinesTransformedBy(-fx, -fy - fh, 1.0f / fw, -1.0f / fh, true)));
		}
		
		return normalisedPaths;
	}
	
	private RectF getDrawingBounds() {
		// Get largest square that can fit in this view, with padding around the edges
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		// Square side is the smaller dimension minus 2px, centred. For a 300x200 view the side is
		// 198, placed at x 51 and y 1.
		int drawingPixels = Math.min(viewWidth, viewHeight) - kTCDrawingPadding;
		int frameOffsetX = viewWidth / 2 - drawingPixels / 2;
		int frameOffsetY = viewHeight / 2 - drawingPixels / 2;
		return new RectF(frameOffsetX, frameOffsetY, frameOffsetX + drawingPixels, frameOffsetY + drawingPixels);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Always disallow event interception by the parents
		ViewParent parent = getParent();
		while (parent != null) {
			parent.requestDisallowInterceptTouchEvent(true);
			parent = parent.getParent();
		}
		
		float x = e.getX();
		float y = e.getY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			drawingPath = null;
			downX = x;
			downY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			
			// Make sure we have moved enough to bother
			if (Math.abs(x - downX) < kTCMinimumDrawDistance && Math.abs(y - downY) < kTCMinimumDrawDistance) {
				return true;
			}
			
			// Update path and redraw
			if (drawingPath == null) {
				drawingPath = new TCPath();
				drawingPath.addLinePoint(downX, downY);
				drawingPath.addLinePoint(x, y);
			} else {
				// Lines are stored as separate segment pairs for Canvas.drawLines, so each new
				// segment repeats the previous end point.
				drawingPath.duplicateLastLinePoint();
				drawingPath.addLinePoint(x, y);
			}
			
			invalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
		// A cancelled gesture still keeps its stroke.
		case MotionEvent.ACTION_UP:
			// Add path to array, call onDrawingChanged and redraw
			if (drawingPath != null) {
				drawingFrameOnAdd = getDrawingBounds();
				paths.add(drawingPath);
				drawingPath = null;
				if (listener != null) {
					listener.onDrawingChanged(paths);
				}
			}
			
			invalidate();
			break;
		}
		
		// We handled the event, ok
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		RectF drawingFrame = getDrawingBounds();
		
		// Now draw rounded rect to define drawing area
		canvas.drawRoundRect(drawingFrame, 3.0f, 3.0f, drawAreaFramePaint);
		canvas.drawRoundRect(drawingFrame, 3.0f, 3.0f, drawAreaFrameBorderPaint);

		// Draw everything in white pen
		paint.setColor(Color.WHITE);
		
		// First draw all the paths
		for (TCPath p : paths) {
			canvas.drawLines(p.getLines(), paint);
		}
		
		// Then if there's a drawing path in progress, draw that in a different colour
		paint.setColor(Color.rgb(255, 80, 0));
		if (drawingPath != null) {
			canvas.drawLines(drawingPath.getLines(), paint);
		}
		
		super.onDraw(canvas);
	}
	
}
