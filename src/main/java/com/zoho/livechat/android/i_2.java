package com.zoho.livechat.android;

/** Drawables of the file rows. */
public final class i_2 {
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

    private i_2() {
    }
}
