package com.zoho.livechat.android;

/** Layouts of the library. */
public final class k_2 {
    public static final int H = R.layout.country_row;
    public static final int o = R.layout.country_picker;

    private k_2() {
    }
}
