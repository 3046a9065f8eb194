/*
 * Factory for slide and fade view animations. Each method builds a new Animation from the shared
 * static settings, so callers can start or configure it without affecting others. Slides move
 * along one axis by SLIDE_DISTANCE relative to the parent's size, using SLIDE_ANIMATION_DURATION
 * and a decelerating curve. Fades run linearly between fully transparent and fully opaque over
 * FADE_ANIMATION_DURATION.
 */
package com.zalnevia.helpers;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

public class AnimationHelper {
	/**
	 * These settings are public and mutable. The factories read them at build time, so a change
	 * only affects animations created after it.
	 */
	public static int SLIDE_ANIMATION_DURATION = 500;
	/**
	 * Fraction of the parent's width or height. With 1.0, a view in a 1080 px wide parent moves by
	 * exactly 1080 px.
	 */
	public static float SLIDE_DISTANCE = 1.0f;
	/**
	 * A single interpolator instance is shared by every slide animation built here.
	 */
	public static Interpolator SLIDE_INTERPOLATOR = new DecelerateInterpolator();
	public static int FADE_ANIMATION_DURATION = 200;
	public static Interpolator FADE_INTERPOLATOR = new LinearInterpolator();

	public static Animation inFromRightAnimation(){
		// Starts one parent width to the right and ends at the view's own position, so the view
		// slides fully in from off-screen right, over 500 ms by default.
		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, SLIDE_DISTANCE,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(SLIDE_ANIMATION_DURATION);
		inFromRight.setInterpolator(SLIDE_INTERPOLATOR);
		return inFromRight;
	}

	public static Animation outToLeftAnimation() {
		// Moves from the view's position to one parent width to the left. Paired with
		// inFromRightAnimation, the outgoing and incoming views travel in the same direction.
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,  0.0f, 
				Animation.RELATIVE_TO_PARENT, -SLIDE_DISTANCE,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoLeft.setDuration(SLIDE_ANIMATION_DURATION);
		outtoLeft.setInterpolator(SLIDE_INTERPOLATOR);
		return outtoLeft;
	}

	public static Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -SLIDE_DISTANCE,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(SLIDE_ANIMATION_DURATION);
		inFromLeft.setInterpolator(SLIDE_INTERPOLATOR);
		return inFromLeft;
	}

	public static Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,  0.0f, 
				Animation.RELATIVE_TO_PARENT, SLIDE_DISTANCE,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoRight.setDuration(SLIDE_ANIMATION_DURATION);
		outtoRight.setInterpolator(SLIDE_INTERPOLATOR);
		return outtoRight;
	}

	public static Animation inFromTopAnimation() {
		// Only the Y deltas are non-zero here: the view starts one parent height above and settles
		// at its own position.
		Animation inFromTop = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -SLIDE_DISTANCE,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromTop.setDuration(SLIDE_ANIMATION_DURATION);
		inFromTop.setInterpolator(SLIDE_INTERPOLATOR);
		return inFromTop;
	}

	public static Animation outToBottomAnimation() {
		Animation outtoBottom = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,  0.0f, 
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, SLIDE_DISTANCE);
		outtoBottom.setDuration(SLIDE_ANIMATION_DURATION);
		outtoBottom.setInterpolator(SLIDE_INTERPOLATOR);
		return outtoBottom;
	}

	public static Animation inFromBottomAnimation() {
		Animation inFromTop = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, SLIDE_DISTANCE,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromTop.setDuration(SLIDE_ANIMATION_DURATION);
		inFromTop.setInterpolator(SLIDE_INTERPOLATOR);
		return inFromTop;
	}

	public static Animation outToTopAnimation() {
		Animation outtoTop = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,  0.0f, 
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -SLIDE_DISTANCE);
		outtoTop.setDuration(SLIDE_ANIMATION_DURATION);
		outtoTop.setInterpolator(SLIDE_INTERPOLATOR);
		return outtoTop;
	}
	
	public static Animation fadeInAnimation(){
		// Alpha rises from 0 to 1 at a constant rate, over 200 ms by default.
		Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(FADE_ANIMATION_DURATION);
		fadeIn.setInterpolator(FADE_INTERPOLATOR);
		return fadeIn;
	}
	
	public static Animation fadeOutAnimation(){
		Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setDuration(FADE_ANIMATION_DURATION);
		fadeOut.setInterpolator(FADE_INTERPOLATOR);
		return fadeOut;
	}
}
