/*
 * Plays a TCHanziAnimation by stepping a completeness value from 0 to past 1 on a main-thread
 * Handler every 50 ms, redrawing after each step. startAnimating sizes the step so each stroke
 * lasts about millisecondsPerStroke, and onDraw hands the current value and a centred square to
 * the animation. Completeness starts at 1, so a view that is not animating shows the finished
 * character.
 */
package com.quanetia.trainchinese.library.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

public class TCHanziView extends View {

	private static final long kHanziViewFramedelay = 50;
	/**
	 * Ticks per second implied by the 50 ms delay; the frame count in startAnimating relies on the
	 * two agreeing.
	 */
	private static final float kHanziViewFramerate = 20.0f;

	private TCHanziAnimation animation = null;
	private Handler handler = new Handler();
	
	int millisecondsPerStroke = 1000;
	float completeness = 1.0f;
	float completenessPerFrame;
	
	/**
	 * Once the value has passed 1, the next tick clamps it and stops without redrawing, since the
	 * previous frame was already drawn with a value at or above 1.
	 */
	private Runnable animator = new Runnable(){
        public void run() {
            if (completeness > 1.0f){
            	completeness = 1.0f;
            	stopAnimating();
            }
            else {
            	completeness += completenessPerFrame;
            	invalidate();
	            handler.postDelayed(this, kHanziViewFramedelay);
            }
        }
    };
	
	public TCHanziView(Context context, TCHanziAnimation animation, int millisecondsPerStroke){
		super(context);
		this.animation = animation;
		this.millisecondsPerStroke = millisecondsPerStroke;
    }	
	
	public TCHanziView(Context context, int millisecondsPerStroke){
		this(context, null, millisecondsPerStroke);
	}
	
	public boolean canAnimate(){
		return (animation != null && animation.canAnimate());
	}
	
	public void setAnimation(TCHanziAnimation animation){
		this.animation = animation;
	}
	
    /**
     * Stops the loop so the handler does not keep posting redraws to a detached view.
     */
    @Override
    public void onDetachedFromWindow()
    {
    	stopAnimating();
        super.onDetachedFromWindow();
    }	
	
	public void startAnimating(){
		if (animation == null){
			return;
		}

		if (!animation.canAnimate()){
			Toast.makeText(getContext(), "We don't have an animation for this character yet. Stay tuned for the next update!", 
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Frames per stroke are truncated before multiplying: 1000 ms gives 20 frames, so 5
		// strokes take 100 ticks of 0.01 each, about 5 seconds.
		int totalFrames = (int)((millisecondsPerStroke / 1000.0f) * kHanziViewFramerate) * animation.getStrokeCount();
		completenessPerFrame = 1.0f / totalFrames;
		completeness = 0.0f;
		// Removing any pending tick first keeps a restart from running two loops at once.
		handler.removeCallbacks(animator);
		handler.postDelayed(animator, kHanziViewFramedelay);
	}
	
	public void stopAnimating(){
        handler.removeCallbacks(animator);
	}
	
	private final Rect rect = new Rect();

	@Override 
	protected void onDraw(Canvas canvas) {
		if (animation == null){
			return;
		}

		int c_width = getWidth();
		int c_height = getHeight();
		if (c_width < 1 || c_height < 1){
			return;
		}

		// This gives the largest centred square; a 300×200 view gets a 200 square at left 50, top
		// 0.
		int dimension = Math.min(c_width, c_height);
		int left = c_width / 2 - (dimension / 2);
		int top = (c_height) / 2 - (dimension / 2);
		
		rect.set(left, top, left + dimension, top + dimension);
		
		animation.draw(canvas, rect, completeness);
	}
}
