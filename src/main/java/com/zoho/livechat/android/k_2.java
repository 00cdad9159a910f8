package com.zoho.livechat.android;

/** Layouts named by the code's short field names. */
public final class k_2 {
    public static final int t = R.layout.articles_host;
    public static final int H = R.layout.country_row;
    public static final int o = R.layout.country_picker;
    public static final int L0 = R.layout.card_link_row;
    public static final int I0 = R.layout.card_action_row;
    public static final int Q = R.layout.carousel_element;
    public static final int J0 = R.layout.card_article_row;
    public static final int F = R.layout.suggestion_chip;

    private k_2() {
    }
}
