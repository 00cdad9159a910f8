package com.zoho.livechat.android;

/** Layouts named by the code's short field names. */
public final class k_2 {
    public static final int t = R.layout.articles_host;
    public static final int H = R.layout.country_row;
    public static final int o = R.layout.country_picker;

    private k_2() {
    }
}
