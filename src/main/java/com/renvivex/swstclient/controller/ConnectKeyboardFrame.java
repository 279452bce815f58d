/*
 * A RelativeLayout panel that slides by animating translationY and consumes every touch. show
 * creates the animator on first use and starts it; hide reverses that same animator. The visible
 * flag makes repeated show or hide calls do nothing. The static lastHeight is shared by all
 * instances and is only stored and read through its accessors.
 */
package com.renvivex.swstclient.controller;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;

public class ConnectKeyboardFrame extends RelativeLayout {

    private final int animationDuration = 400;
    private ValueAnimator animator;
    /**
     * Static, so the value is shared by every instance and outlives any single frame.
     */
    private static int lastHeight;
    private boolean visible = false;

    public static int getLastHeight() {
        return lastHeight;
    }

    public static void setLastHeight(int lastHeight) {
        ConnectKeyboardFrame.lastHeight = lastHeight;
    }

    public ConnectKeyboardFrame(Context context) {
        this(context, null);
    }

    public ConnectKeyboardFrame(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConnectKeyboardFrame(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void hide() {
        if (!visible) {
            return;
        }
        visible = false;
        // animator cannot be null here, because visible only becomes true in show, which creates
        // the animator first.
        animator.reverse();
    }

    public void show() {
        if (visible) {
            return;
        }
        visible = true;
        if (animator == null) {
            //ObjectAnimator包含一个动画执行所需要的全部信息，包括动画时间等等，尤其是属性值的改变。
            animator = ObjectAnimator.ofFloat(this, "translationY", 0);
            animator.setInterpolator(new AccelerateInterpolator());
            animator.setDuration(animationDuration);
        }
        animator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every touch, so touches never pass through the frame to the
        // views behind it.
        return true;
    }
}
