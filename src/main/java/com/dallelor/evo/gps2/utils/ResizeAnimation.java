/*
 * Animates a view's layout width in a straight line from its width when the animation is built to
 * a target width.
 */
package com.dallelor.evo.gps2.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Takes a view's layout width from its current width to the given one.
 */
public class ResizeAnimation extends Animation {

    private final View view;
    private final int startWidth;
    private final int targetWidth;

    public ResizeAnimation(View view, int width) {
        this.view = view;
        // Captured once at construction, so build the animation after layout; before layout
        // getWidth returns 0.
        this.startWidth = view.getWidth();
        this.targetWidth = width;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // For example, going from 200 to 800 at time 0.5 gives 500.
        view.getLayoutParams().width = startWidth + (int) ((targetWidth - startWidth) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
