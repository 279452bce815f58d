/*
 * A FrameLayout that sets its own height from the width it is given and can refuse every touch. In
 * onMeasure the height becomes width times widthHeightRatio, passed down as an exact size.
 * setTouchable takes effect from the next touch event.
 */
package com.renvivex.swstclient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A tile whose height follows its width (height = width x ratio), and which can be made to ignore
 * touches.
 */
public class SquareLayout extends FrameLayout {

    /**
     * For example, width 300 with ratio 1.5 gives height 450.
     */
    private float widthHeightRatio = 1f;
    private boolean touchable = true;

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWidthHeightRatio(float ratio) {
        // An unchanged ratio skips the layout pass.
        if (widthHeightRatio != ratio) {
            widthHeightRatio = ratio;
            requestLayout();
        }
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The mode of the width spec is ignored. The cast truncates, so 301 x 0.5 gives 150.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec((int) (width * widthHeightRatio), MeasureSpec.EXACTLY));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When touchable is false, children get no event and false is returned, so the touch is
        // not consumed here.
        return touchable && super.dispatchTouchEvent(ev);
    }
}
