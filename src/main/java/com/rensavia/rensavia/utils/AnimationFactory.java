/*
 * Builds two 500 ms entrance animations that each end with the view back at its laid-out position:
 * one slides it vertically into place, the other fades it in while it slides down into place.
 */
package com.rensavia.rensavia.utils;

import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

public class AnimationFactory {

	/**
	 * A positive pixelAmount starts the view that many pixels below its place and a negative one
	 * starts it above; slideIn(30) begins 30 px lower and moves to zero offset.
	 */
	public static AnimationSet slideIn(int pixelAmount) {
		final TranslateAnimation translateAnimation =
				new TranslateAnimation(0, 0, pixelAmount, 0);
		translateAnimation.setDuration(500);
		final AnimationSet animationSet = new AnimationSet(false);
		animationSet.setInterpolator(new DecelerateInterpolator());
		animationSet.addAnimation(translateAnimation);
		return animationSet;
	}

	public static AnimationSet fadeInFromTop(int pixelDistance) {
		final AnimationSet animationSet = new AnimationSet(false);

		final AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
		fadeIn.setDuration(500);
		animationSet.addAnimation(fadeIn);

		// Negating pixelDistance makes a positive argument start the view above its place:
		// fadeInFromTop(40) begins 40 px higher while alpha rises from 0 to 1 over the same 500
		// ms.
		TranslateAnimation animation = new TranslateAnimation(0, 0, -pixelDistance, 0);
		animation.setDuration(500);
		animationSet.addAnimation(animation);

		return animationSet;
	}
}
