package com.zoho.livechat.android;

/** String resources of the library. */
public final class m_2 {
    public static final int f1 = R.string.f1;

    private m_2() {
    }
}
