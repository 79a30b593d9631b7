package com.soldarel.pill.utils;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slides for views that come in from beyond their parent's left or right edge.
 */
public class MoveAnimations {

	public static Animation inFromRightAnimation(int duration) {
		return slideIn(1.0f, duration);
	}

	public static Animation inFromLeftAnimation(int duration) {
		return slideIn(-1.0f, duration);
	}

	/**
	 * fromX is in parent widths: 1.0 starts one width to the right, -1.0 one to the left; the view
	 * ends in place and y never moves. duration is in milliseconds.
	 */
	private static Animation slideIn(float fromX, int duration) {
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		animation.setDuration(duration);
		return animation;
	}
}
