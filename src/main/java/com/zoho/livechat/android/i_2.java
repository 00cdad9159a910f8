package com.zoho.livechat.android;

/** Drawables of the library. */
public final class i_2 {
    public static final int a0 = R.drawable.slider_thumb;
    public static final int p3 = R.drawable.star;
    public static final int n = R.drawable.card_surface;
    public static final int q1 = R.drawable.link_icon;
    public static final int b = R.drawable.article_icon;

    private i_2() {
    }
}
