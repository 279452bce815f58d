/*
 * Draws a filled rounded-rectangle background with a small upward triangle above it, behind the
 * layout's children. Each layout pass records the size, rebuilds the rectangle when the size
 * changes, and always rebuilds the triangle path. onDraw then fills both with one shared paint.
 * The rectangle starts topOffset down, leaving a strip at the top. The triangle sits in that strip
 * near the right corner, or near the left corner when DeviceUtils.isRtl returns true.
 */
package com.renvivex.swstclient.view.granted;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.renvivex.swstclient.R;
import com.renvivex.swstclient.module.base.util.DeviceUtils;
import com.renvivex.swstclient.module.base.util.DimenUtils;

/**
 * 提示权限面板
 */
public class GrantedLinearLayout extends LinearLayout {
    /**
     * Pixel sizes computed once, when the class loads. The triangle's apex sits at arrowHeight and
     * its base at topOffset, the rectangle's top edge.
     */
    private static final int cornerRadius = DimenUtils.dpToPxInt(8);
    private static final int topOffset = DimenUtils.dpToPxInt(10);

    private Context context;
    private int width;
    private int height;
    private RectF rect;
    private Paint paint;
    private Path arrowPath;
    private static final int arrowCenterOffset = DimenUtils.dpToPxInt(28);
    private static final int arrowWidth = DimenUtils.dpToPxInt(16);
    private static final int arrowHeight = DimenUtils.dpToPxInt(3);

    public GrantedLinearLayout(Context context) {
        this(context, null);
    }

    public GrantedLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GrantedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // A ViewGroup skips onDraw by default, so without clearing this flag neither shape would
        // be drawn.
        setWillNotDraw(false);
        initPaint();
    }

    private void drawRoundBackground(Canvas canvas) {
        // 画圆角矩形
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
    }

    private void drawArrow(Canvas canvas) {
        // arrowPath is first created in onLayout, so drawing relies on layout having run first.
        canvas.drawPath(arrowPath, paint);
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(context.getResources().getColor(R.color.granted_bg));
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1F);
    }

    /**
     * 计算 三角的路径
     */
    private void updateArrowPath() {
        arrowPath = new Path();
        // Example, taking the offsets as 28, 16, 10 and 3 pixels with a width of 300.
        // Left-to-right, the base runs from x 264 to 280 at y 10, with the apex at (272, 3).
        // Right-to-left, the base runs from 36 to 20, with the apex at (28, 3).
        if (DeviceUtils.isRtl(context)) {
            // 计算左上角的三角路径
            arrowPath.moveTo(arrowCenterOffset + arrowWidth/2.0F, topOffset);
            arrowPath.lineTo(arrowCenterOffset, arrowHeight);
            arrowPath.lineTo(arrowCenterOffset - arrowWidth/2.0F, topOffset);
        } else {
            // 计算右上角的三角路径
            arrowPath.moveTo(width - arrowCenterOffset - arrowWidth/2.0F,topOffset);
            arrowPath.lineTo(width - arrowCenterOffset, arrowHeight);
            arrowPath.lineTo(width - arrowCenterOffset + arrowWidth/2.0F, topOffset);
        }
        arrowPath.close();
    }

    private void updateBounds(int width, int height) {
        // The rectangle is replaced only when it is missing or the size changed. It spans the full
        // width, from topOffset down to the bottom.
        if (this.rect == null || this.width != width || this.height != height) {
            this.rect =  new RectF(0, topOffset , width , height);
            this.width = width;
            this.height = height;
        }

        // Runs on every layout pass, even when the size is unchanged.
        updateArrowPath();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The background is drawn before the arrow. Children are drawn after onDraw, so they
        // appear on top of both.
        drawRoundBackground(canvas);
        drawArrow(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateBounds(right - left, bottom - top);
    }
}
