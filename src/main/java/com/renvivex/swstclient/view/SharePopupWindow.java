/*
 * Builds a guide popup with a white close button and three text lines. Each line is made by
 * inserting a highlight string into a template and coloring that part turquoise. The constructor
 * stores the context first because setHighlightedText reads strings and colors from it. It then
 * inflates the content before initViews looks up the children. showAt anchors the popup below a
 * view at fixed offsets.
 */
package com.renvivex.swstclient.view;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renvivex.swstclient.R;
import com.renvivex.swstclient.module.base.util.DimenUtils;

/**
 * 分享引导
 *
 */
public class SharePopupWindow extends PopupWindow {
    /**
     * Both offsets are computed once, when the class loads, and are shared by every instance.
     */
    private static final int xOffset = DimenUtils.dpToPxInt(73);
    private static final int yOffset = DimenUtils.dpToPxInt(1);
    private View contentView;
    private Context context;

    public SharePopupWindow(Context context) {
        this.context = context;
        initContentView(context);
        initViews();
    }

    private void initViews() {
        ImageView closeView = contentView.findViewById(R.id.close_iv);
        closeView.setColorFilter(Color.WHITE);
        closeView.setOnClickListener(this::onCloseClicked);

        setHighlightedText(R.id.keep_presenting_tv, R.string.guide_content_1, R.string.guide_content_highlight_1);
        setHighlightedText(R.id.less_writing_tv, R.string.guide_content_2, R.string.guide_content_highlight_2);
        setHighlightedText(R.id.no_laser_tv, R.string.guide_content_3, R.string.guide_content_highlight_3);
    }

    private void initContentView(Context context) {
        // Inflated with no parent, so the root's layout params are ignored. The width comes from
        // the dimen instead, and the height wraps the content.
        contentView = LayoutInflater.from(context).inflate(R.layout.share_popup_window, null, false);
        setContentView(contentView);
        setWidth(context.getResources().getDimensionPixelOffset(R.dimen.share_popup_window_width));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(true);
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    private void setHighlightedText(int textId, int textRes, int highlightRes) {
        TextView textView = contentView.findViewById(textId);
        // The template must take the highlight as its format argument. For example, "Use %s daily"
        // with "Pens" gives "Use Pens daily".
        String text = String.format(context.getString(textRes), context.getString(highlightRes));

        SpannableString ss = new SpannableString(text);
        // Finds the first occurrence only. In the example, start is 4 and end is 8. If the
        // template already contains the highlight text earlier, that earlier copy is the one
        // colored.
        int start = text.indexOf(context.getString(highlightRes));
        int end = start + context.getString(highlightRes).length();
        // indexOf gives -1 when the highlight is absent. In that case the span is skipped and the
        // line shows as plain text.
        if (start != -1) {
            ForegroundColorSpan wordSpan = new ForegroundColorSpan(context.getColor(R.color.renvivex_turquoise));
            // EXCLUSIVE_EXCLUSIVE means text inserted at either edge of the span is not colored.
            ss.setSpan(wordSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(ss);
    }

    public void showAt(View drawView) {
        // Drops the popup below the anchor, aligned by END gravity and shifted by the fixed pixel
        // offsets.
        showAsDropDown(drawView, xOffset, yOffset, Gravity.BOTTOM | Gravity.END);
    }
}
