/*
 * The two spin helpers use the older view Animation system, stopped through clearAnimation, while
 * slideIn drives translationY through an ObjectAnimator. Each adapter class belongs to one of
 * these two systems: AnimationEndListener to Animation, AnimatorEndListener to Animator.
 */
package com.melnovio.netmaster.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * Animation helpers and listener adapters whose callers override only what they need.
 */
public class AnimationListenerBase {

    /** Spins the view about its centre forever, one turn per durationMs; stop with clearAnimation(). */
    public static void rotate(View view, int durationMs) {
        // Pivots at 0.5 of the view's own width and height, so it turns about its centre; the
        // linear interpolator keeps the speed even, so there is no visible pause at each repeat.
        RotateAnimation rotation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(durationMs);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setRepeatCount(Animation.INFINITE);
        view.startAnimation(rotation);
    }

    /**
     * Delegates to rotate, so both names give the same endless spin.
     */
    public static void startAnimation(View view, int durationMs) {
        rotate(view, durationMs);
    }

    /** Slides the view from fromY (translation) to its place. */
    public static void slideIn(View view, float fromY) {
        // Always lasts 600 ms; the end value 0 is the view's laid-out position, so fromY 200
        // starts it 200 px below that position and moves it up.
        ObjectAnimator.ofFloat(view, "translationY", fromY, 0).setDuration(600).start();
    }

    /**
     * Abstract and leaves onAnimationEnd unimplemented, so a subclass must supply it, while start
     * and repeat do nothing by default.
     */
    public static abstract class AnimationEndListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Concrete, unlike AnimationEndListener: all four callbacks are empty, so an instance that
     * overrides nothing does nothing.
     */
    public static class AnimatorEndListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }
}
