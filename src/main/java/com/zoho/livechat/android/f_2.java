package com.zoho.livechat.android;

/** Colour theme attributes of the chat rows. The field R hides the R class inside this class, so the R class is written out in full. */
public final class f_2 {
    public static final int a = com.zoho.livechat.android.R.attr.a;
    public static final int A0 = com.zoho.livechat.android.R.attr.A0;
    public static final int a0 = com.zoho.livechat.android.R.attr.a0;
    public static final int A1 = com.zoho.livechat.android.R.attr.A1;
    public static final int B0 = com.zoho.livechat.android.R.attr.B0;
    public static final int b0 = com.zoho.livechat.android.R.attr.b0;
    public static final int B1 = com.zoho.livechat.android.R.attr.B1;
    public static final int b1 = com.zoho.livechat.android.R.attr.b1;
    public static final int b2 = com.zoho.livechat.android.R.attr.b2;
    public static final int C0 = com.zoho.livechat.android.R.attr.C0;
    public static final int c0 = com.zoho.livechat.android.R.attr.c0;
    public static final int c1 = com.zoho.livechat.android.R.attr.c1;
    public static final int D0 = com.zoho.livechat.android.R.attr.D0;
    public static final int d1 = com.zoho.livechat.android.R.attr.d1;
    public static final int E0 = com.zoho.livechat.android.R.attr.E0;
    public static final int F0 = com.zoho.livechat.android.R.attr.F0;
    public static final int f1 = com.zoho.livechat.android.R.attr.f1;
    public static final int G0 = com.zoho.livechat.android.R.attr.G0;
    public static final int H = com.zoho.livechat.android.R.attr.H;
    public static final int H0 = com.zoho.livechat.android.R.attr.H0;
    public static final int I = com.zoho.livechat.android.R.attr.I;
    public static final int I0 = com.zoho.livechat.android.R.attr.I0;
    public static final int j = com.zoho.livechat.android.R.attr.j;
    public static final int K = com.zoho.livechat.android.R.attr.K;
    public static final int k1 = com.zoho.livechat.android.R.attr.k1;
    public static final int L0 = com.zoho.livechat.android.R.attr.L0;
    public static final int l0 = com.zoho.livechat.android.R.attr.l0;
    public static final int l1 = com.zoho.livechat.android.R.attr.l1;
    public static final int m0 = com.zoho.livechat.android.R.attr.m0;
    public static final int m1 = com.zoho.livechat.android.R.attr.m1;
    public static final int n0 = com.zoho.livechat.android.R.attr.n0;
    public static final int o0 = com.zoho.livechat.android.R.attr.o0;
    public static final int p0 = com.zoho.livechat.android.R.attr.p0;
    public static final int p1 = com.zoho.livechat.android.R.attr.p1;
    public static final int Q = com.zoho.livechat.android.R.attr.Q;
    public static final int q0 = com.zoho.livechat.android.R.attr.q0;
    public static final int q1 = com.zoho.livechat.android.R.attr.q1;
    public static final int R = com.zoho.livechat.android.R.attr.R;
    public static final int r0 = com.zoho.livechat.android.R.attr.r0;
    public static final int R1 = com.zoho.livechat.android.R.attr.R1;
    public static final int r1 = com.zoho.livechat.android.R.attr.r1;
    public static final int s0 = com.zoho.livechat.android.R.attr.s0;
    public static final int s1 = com.zoho.livechat.android.R.attr.s1;
    public static final int t0 = com.zoho.livechat.android.R.attr.t0;
    public static final int t1 = com.zoho.livechat.android.R.attr.t1;
    public static final int u0 = com.zoho.livechat.android.R.attr.u0;
    public static final int v0 = com.zoho.livechat.android.R.attr.v0;
    public static final int w0 = com.zoho.livechat.android.R.attr.w0;
    public static final int w1 = com.zoho.livechat.android.R.attr.w1;
    public static final int X = com.zoho.livechat.android.R.attr.X;
    public static final int x0 = com.zoho.livechat.android.R.attr.x0;
    public static final int x1 = com.zoho.livechat.android.R.attr.x1;
    public static final int Y = com.zoho.livechat.android.R.attr.Y;
    public static final int y0 = com.zoho.livechat.android.R.attr.y0;
    public static final int y1 = com.zoho.livechat.android.R.attr.y1;
    public static final int Z = com.zoho.livechat.android.R.attr.Z;
    public static final int z0 = com.zoho.livechat.android.R.attr.z0;
    public static final int z1 = com.zoho.livechat.android.R.attr.z1;

    private f_2() {
    }
}
