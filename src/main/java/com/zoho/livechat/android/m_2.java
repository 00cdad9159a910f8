package com.zoho.livechat.android;

/** String resources of the library. */
public final class m_2 {
    public static final int c1 = R.string.c1;
    public static final int F0 = R.string.F0;
    public static final int f1 = R.string.f1;
    public static final int j1 = R.string.j1;
    public static final int L1 = R.string.L1;
    public static final int m1 = R.string.m1;
    public static final int m2 = R.string.m2;
    public static final int p1 = R.string.p1;
    public static final int q0 = R.string.q0;
    public static final int R1 = R.string.R1;
    public static final int X1 = R.string.X1;
    public static final int x2 = R.string.x2;
    public static final int Z1 = R.string.Z1;

    private m_2() {
    }
}
