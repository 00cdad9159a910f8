package com.zoho.livechat.android;

/** Drawables of the library. */
public final class i_2 {
    public static final int a0 = R.drawable.slider_thumb;
    public static final int p3 = R.drawable.star;

    private i_2() {
    }
}
