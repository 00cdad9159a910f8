package com.zoho.livechat.android.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A {@link FlowLayout} (children in rows that wrap) that is never wider than its max width, so a
 * chat bubble's text and time wrap inside the bubble's width.
 */
public class MobilistenFlexboxLayout extends FlowLayout {

    private int maxWidth = Integer.MAX_VALUE;

    public MobilistenFlexboxLayout(Context context) {
        super(context);
    }

    public MobilistenFlexboxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The largest width in pixels; Integer.MAX_VALUE (the default) for no limit. */
    public int getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A max width of zero or less, or Integer.MAX_VALUE, means no limit.
        if (maxWidth > 0 && maxWidth != Integer.MAX_VALUE) {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            int size = MeasureSpec.getSize(widthMeasureSpec);
            if (mode == MeasureSpec.UNSPECIFIED) {
                // An unbounded width becomes AT_MOST the max width. Rows then wrap there, yet the
                // view can still be narrower.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
            } else if (size > maxWidth) {
                // A larger bound is cut to the max width and keeps its mode.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, mode);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
