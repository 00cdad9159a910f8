package com.zoho.livechat.android;

/** Layouts named by the code's short field names. */
public final class k_2 {
    public static final int t = R.layout.articles_host;

    private k_2() {
    }
}
