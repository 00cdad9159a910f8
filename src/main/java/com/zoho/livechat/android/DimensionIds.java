package com.zoho.livechat.android;

/** Dimensions of the floating launcher. */
public final class DimensionIds {
    public static final int dismissButtonDraggingMargin = R.dimen.dismissButtonDraggingMargin;
    public static final int dismissButtonMargin = R.dimen.dismissButtonMargin;
    public static final int launcherInset = R.dimen.launcherInset;

    private DimensionIds() {
    }
}
