/*
 * Builds horizontal slide animations measured in widths of the parent view. Each call returns a
 * fresh TranslateAnimation that lasts 500 ms, slows down as it ends, and keeps the view at its end
 * position afterwards.
 */
package it.zalrotia.mylib.util;

import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

public class Anim {
	
	// a destra -> a sinistra
	public static Animation slideFromLeft(){
		// Starts one parent width to the right of the view's place and ends at its place, so the
		// view enters from the right edge.
		Animation anim = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f
		);
		anim.setDuration(500);
		// Fill after keeps the view drawn at the end offset; without it a slide that leaves the
		// screen would snap back into sight.
		anim.setFillAfter(true);
		anim.setInterpolator(new DecelerateInterpolator());
		
		return anim;
	}
		    
	// a destra -> a sinistra
	public static Animation slideToRight(){
		// Moves the view from its place to one parent width to the left, so it leaves across the
		// left edge.
		Animation anim = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f
		);
		anim.setDuration(500);
		anim.setFillAfter(true);
		anim.setInterpolator(new DecelerateInterpolator());
		
		return anim;
	}
	
	// a sinistra -> a destra
	public static Animation slideToLeft(){
		// Moves the view from its place to one parent width to the right, so it leaves across the
		// right edge.
		Animation anim = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f
		);
		anim.setDuration(500);
		anim.setFillAfter(true);
		anim.setInterpolator(new DecelerateInterpolator());
		
		return anim;
	}
}
