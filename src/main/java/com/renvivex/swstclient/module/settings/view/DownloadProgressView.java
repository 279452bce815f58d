/*
 * Draws a horizontal progress bar: the whole view is filled with the theme background color, then
 * a left-aligned rectangle in the active color covers the progress percentage of the width.
 */
package com.renvivex.swstclient.module.settings.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.renvivex.swstclient.common.core.ThemeColors;

public class DownloadProgressView extends View {

    private Rect progressRect;
    private int progress;
    private Paint paint;

    /**
     * Field initializers run after the super constructor and before the constructor body, so the
     * paint set up below can use activeColor.
     */
    private int activeColor = getResources().getColor(ThemeColors.Colors.ACTIVE);
    private int backgroundColor = getResources().getColor(ThemeColors.Colors.BACKGROUND);

    public DownloadProgressView(Context context) {
        this(context, null);
    }

    public DownloadProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        progressRect = new Rect();
        this.paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(activeColor);
    }


    public int getProgress() {
        return this.progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(backgroundColor);
        // Multiplies before dividing to keep integer precision; for example, width 300 and
        // progress 40 give 300*40/100 = 120 px. progress is not clamped to 0–100.
        progressRect.set(0, 0, getWidth() * progress / 100, getHeight());
        canvas.drawRect(progressRect, paint);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // postInvalidate schedules a redraw and may be called from any thread.
        postInvalidate();
    }
}
