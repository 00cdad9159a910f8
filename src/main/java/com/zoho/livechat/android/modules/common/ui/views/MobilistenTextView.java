/*
 * Adds nothing to AppCompatTextView: each of the three constructors passes its arguments straight
 * to the matching superclass constructor, so the view can be built in code or inflated from XML
 * layouts.
 */
package com.zoho.livechat.android.modules.common.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** The library's TextView in its layouts. */
public class MobilistenTextView extends AppCompatTextView {

    public MobilistenTextView(Context context) {
        super(context);
    }

    public MobilistenTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MobilistenTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
