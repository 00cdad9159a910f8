package com.zoho.livechat.android;

/** Drawables of the library. */
public final class i_2 {
    public static final int a0 = R.drawable.slider_thumb;
    public static final int p3 = R.drawable.star;
    /** Open the downloaded file. */
    public static final int C0 = R.drawable.open_file;
    /** Download arrow. */
    public static final int C1 = R.drawable.download;
    /** Stop, shown over the spinner of a transfer. */
    public static final int W2 = R.drawable.transfer_stop;
    /** Retry a failed transfer. */
    public static final int l3 = R.drawable.retry;
    /** Download action. */
    public static final int m0 = R.drawable.download;
    public static final int n = R.drawable.card_surface;
    public static final int q1 = R.drawable.link_icon;
    public static final int b = R.drawable.article_icon;

    private i_2() {
    }
}
