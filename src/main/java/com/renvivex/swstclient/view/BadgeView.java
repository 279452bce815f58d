/*
 * Shows an icon with a separate badge image, both inflated from the badge_view layout into this
 * FrameLayout. Callers toggle only the badge through show and hide, and restyle the icon through
 * its image drawable and color filter. The icon's starting picture comes from the hintIcon XML
 * attribute, which is read once during construction.
 */
package com.renvivex.swstclient.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvivex.swstclient.R;

/**
 * 带红点提示的View
 *
 */
public class BadgeView extends FrameLayout {
    /**
     * The badge marker. Its visibility alone carries the hint state, and isBadgeVisible treats
     * both INVISIBLE and GONE as hidden.
     */
    private ImageView badgeView;
    // 图标
    private ImageView iconView;

    public BadgeView(@NonNull Context context) {
        this(context, null);
    }

    public BadgeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BadgeView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // All three constructors end here, so both child views are looked up before any public
        // method can use them.
        initAttrs(attrs);
    }

    private void initAttrs(AttributeSet attrs) {
        // attachToRoot is true, so the returned view is this BadgeView itself, and the lookups
        // search the children just added.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.badge_view, this, true);
        iconView = contentView.findViewById(R.id.icon_iv);
        badgeView = contentView.findViewById(R.id.badge_view);
        // The icon is the hintIcon attribute of the HintView styleable.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.HintView);
        Drawable iconSrc = typedArray.getDrawable(R.styleable.HintView_hintIcon);
        if (iconSrc != null) {
            // The attribute becomes the background, while setIconDrawable sets the image. Both can
            // show at once, and setIconColorFilter tints only the image, not this background.
            iconView.setBackground(iconSrc);
        }
        // Must come after the last read from the typed array, because recycling hands it back for
        // reuse.
        typedArray.recycle();
    }

    /**
     * 隐藏提示
     */
    public void hide() {
        badgeView.setVisibility(GONE);
    }

    /**
     * 红点是否可见
     *
     * @return 是,否
     */
    public boolean isBadgeVisible() {
        return badgeView.getVisibility() == VISIBLE;
    }

    /**
     * 显示提示
     */
    public void show() {
        badgeView.setVisibility(VISIBLE);
    }

    /**
     * 设置图标颜色滤镜
     *
     * @param color 颜色
     */
    public void setIconColorFilter(@ColorInt int color) {
        iconView.setColorFilter(color);
    }

    /**
     * 设置图标
     *
     * @param drawable 图标
     */
    public void setIconDrawable(Drawable drawable) {
        iconView.setImageDrawable(drawable);
    }
}
