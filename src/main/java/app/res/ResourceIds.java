/*
 * Holds a flat table of int constants and int arrays, with no methods and no state beyond these
 * static final fields, which other code reads directly. The scalar constants are small
 * non-negative values from 0 to 71. They are declared in name order, so values that belong to one
 * numbering run are scattered through the list, and many names share a value. The arrays hold
 * larger ints, each in ascending order; two are empty, several have one element, and some repeat
 * whole runs of another array. The class itself pairs no constant with any array; any such pairing
 * lives in the code that reads them.
 */
package app.res;

// Attribute ID arrays and the index constants used with them
public final class ResourceIds {

    /**
     * These are constant variables, so Java folds each value into every class that names it. A
     * changed value reaches those classes only when they are rebuilt from source; an older build
     * keeps the old number. Declaration order is alphabetical by name, not by value: A0 is 12,
     * while the next name, A1, is 36.
     */
    public static final int A0 = 12;
    public static final int A1 = 36;
    /**
     * Zero is held by many names, among them A3, A6, C6, E2 and G, so a value does not identify
     * its constant. Two such names cannot both be case labels of one switch, because Java rejects
     * duplicate case constants.
     */
    public static final int A3 = 0;
    public static final int A5 = 9;
    public static final int A6 = 0;
    public static final int A7 = 50;
    public static final int B0 = 13;
    public static final int B1 = 37;
    public static final int B3 = 1;
    public static final int B7 = 51;
    public static final int C0 = 14;
    /**
     * C1 skips 38. The names ending in 1 climb by one from a1 at 10 through z1 at 35, then A1 and
     * B1 at 36 and 37, and resume at 39. No name ending in 1 holds 38.
     */
    public static final int C1 = 39;
    public static final int C3 = 2;
    public static final int C6 = 0;
    public static final int C7 = 52;
    public static final int D0 = 15;
    public static final int D1 = 40;
    public static final int D3 = 3;
    public static final int D6 = 1;
    public static final int D7 = 53;
    public static final int E0 = 16;
    public static final int E1 = 41;
    public static final int E2 = 0;
    public static final int E3 = 4;
    public static final int E6 = 2;
    public static final int E7 = 54;
    public static final int F0 = 17;
    public static final int F2 = 1;
    public static final int F3 = 5;
    public static final int F6 = 3;
    public static final int F7 = 55;
    /**
     * The one-letter uppercase names G through Z step by one from 0 to 19 with no gaps: for
     * example, P is 9 and Z is 19.
     */
    public static final int G = 0;
    public static final int G0 = 18;
    public static final int G3 = 6;
    public static final int G6 = 4;
    public static final int G7 = 56;
    public static final int H = 1;
    public static final int H0 = 19;
    public static final int H3 = 7;
    public static final int H6 = 5;
    public static final int H7 = 57;
    public static final int I = 2;
    public static final int I0 = 20;
    public static final int I1 = 0;
    public static final int I3 = 8;
    public static final int I6 = 6;
    public static final int I7 = 58;
    public static final int J = 3;
    public static final int J0 = 21;
    public static final int J1 = 1;
    public static final int J3 = 9;
    public static final int J6 = 7;
    public static final int J7 = 59;
    public static final int K = 4;
    /**
     * K0 skips 22. The uppercase run with a trailing 0 climbs by one from A0 at 12 to J0 at 21,
     * then jumps to 23. No name ending in 0 holds 22.
     */
    public static final int K0 = 23;
    public static final int K2 = 0;
    public static final int K5 = 0;
    public static final int K6 = 8;
    /**
     * The names ending in 7 run from A7 to J7 over 50 to 59, then K7 jumps to 62, so 60 and 61
     * belong to no name with that ending. T7, at 71, is the largest value in the class.
     */
    public static final int K7 = 62;
    public static final int L = 5;
    public static final int L1 = 0;
    public static final int L2 = 1;
    public static final int L5 = 1;
    public static final int L6 = 9;
    public static final int L7 = 63;
    public static final int M = 6;
    public static final int M1 = 1;
    public static final int M2 = 2;
    public static final int M3 = 0;
    public static final int M5 = 2;
    public static final int M6 = 10;
    public static final int M7 = 64;
    public static final int N = 7;
    public static final int N1 = 2;
    public static final int N2 = 3;
    public static final int N3 = 1;
    public static final int N4 = 0;
    public static final int N5 = 3;
    public static final int N6 = 11;
    public static final int N7 = 65;
    public static final int O = 8;
    public static final int O2 = 4;
    public static final int O3 = 2;
    public static final int O5 = 4;
    public static final int O6 = 12;
    public static final int O7 = 66;
    public static final int P = 9;
    public static final int P2 = 5;
    public static final int P3 = 3;
    public static final int P5 = 5;
    public static final int P6 = 13;
    public static final int P7 = 67;
    public static final int Q = 10;
    public static final int Q0 = 0;
    public static final int Q3 = 4;
    public static final int Q5 = 6;
    public static final int Q6 = 14;
    public static final int Q7 = 68;
    public static final int R = 11;
    public static final int R0 = 1;
    public static final int R2 = 0;
    /**
     * R3 skips 5: the run M3 to Q3 counts 0 to 4, then R3 through V3 continue from 6 to 10. The
     * value 5 is not lost, though, since F3 in another run holds it.
     */
    public static final int R3 = 6;
    public static final int R5 = 7;
    public static final int R6 = 15;
    public static final int R7 = 69;
    public static final int S = 12;
    public static final int S0 = 2;
    public static final int S2 = 1;
    public static final int S3 = 7;
    public static final int S5 = 8;
    public static final int S6 = 16;
    public static final int S7 = 70;
    public static final int T = 13;
    public static final int T0 = 3;
    public static final int T2 = 2;
    public static final int T3 = 8;
    public static final int T4 = 0;
    public static final int T5 = 9;
    public static final int T6 = 17;
    public static final int T7 = 71;
    public static final int U = 14;
    public static final int U0 = 4;
    public static final int U2 = 3;
    public static final int U3 = 9;
    public static final int U5 = 10;
    public static final int U6 = 18;
    public static final int V = 15;
    public static final int V0 = 5;
    public static final int V2 = 4;
    public static final int V3 = 10;
    public static final int V5 = 11;
    public static final int V6 = 19;
    /**
     * The series ending in 7 restarts here: V7, W7 and X7 hold 0, 1 and 2, and a7 resumes at 24,
     * so values 3 to 23 have no name ending in 7. Y7 and Z7 are int arrays further down, not
     * constants in this series.
     */
    public static final int V7 = 0;
    public static final int W = 16;
    public static final int W0 = 6;
    public static final int W2 = 5;
    public static final int W5 = 12;
    public static final int W6 = 20;
    public static final int W7 = 1;
    public static final int X = 17;
    public static final int X0 = 7;
    public static final int X2 = 6;
    public static final int X4 = 0;
    public static final int X5 = 13;
    public static final int X6 = 21;
    public static final int X7 = 2;
    public static final int Y = 18;
    public static final int Y0 = 8;
    public static final int Y2 = 7;
    public static final int Y4 = 1;
    public static final int Y5 = 14;
    public static final int Y6 = 22;
    public static final int Z = 19;
    public static final int Z0 = 9;
    public static final int Z2 = 8;
    public static final int Z3 = 0;
    public static final int Z4 = 2;
    public static final int Z5 = 15;
    public static final int Z6 = 23;
    /**
     * a0 and b0 hold 20 and 21, the same values as I0 and J0, so names in different runs of one
     * suffix can collide.
     */
    public static final int a0 = 20;
    public static final int a1 = 10;
    public static final int a3 = 9;
    public static final int a4 = 1;
    public static final int a5 = 3;
    /**
     * The lowercase names ending in 6, a6 to k6, run from 16 to 26. This overlaps the uppercase
     * run C6 to Z6, which covers 0 to 23; for example, S6 and a6 both hold 16.
     */
    public static final int a6 = 16;
    public static final int a7 = 24;
    public static final int b0 = 21;
    public static final int b1 = 11;
    public static final int b3 = 10;
    public static final int b5 = 4;
    public static final int b6 = 17;
    public static final int b7 = 25;
    public static final int c1 = 12;
    public static final int c3 = 11;
    public static final int c4 = 0;
    public static final int c5 = 5;
    public static final int c6 = 18;
    public static final int c7 = 26;
    public static final int d0 = 1;
    public static final int d1 = 13;
    public static final int d2 = 0;
    public static final int d3 = 12;
    public static final int d4 = 1;
    public static final int d5 = 6;
    public static final int d6 = 19;
    public static final int d7 = 27;
    public static final int e0 = 2;
    public static final int e1 = 14;
    public static final int e2 = 1;
    public static final int e3 = 13;
    public static final int e5 = 7;
    public static final int e6 = 20;
    public static final int e7 = 28;
    public static final int f0 = 3;
    public static final int f1 = 15;
    public static final int f3 = 14;
    public static final int f5 = 8;
    public static final int f6 = 21;
    public static final int f7 = 29;
    public static final int g0 = 4;
    public static final int g1 = 16;
    public static final int g3 = 15;
    public static final int g4 = 0;
    public static final int g5 = 9;
    public static final int g6 = 22;
    public static final int g7 = 30;
    public static final int h0 = 5;
    public static final int h1 = 17;
    public static final int h2 = 0;
    public static final int h3 = 16;
    public static final int h4 = 1;
    public static final int h6 = 23;
    public static final int h7 = 31;
    public static final int i0 = 6;
    public static final int i1 = 18;
    public static final int i3 = 19;
    public static final int i4 = 2;
    public static final int i6 = 24;
    public static final int i7 = 32;
    public static final int j0 = 7;
    public static final int j1 = 19;
    public static final int j3 = 20;
    public static final int j5 = 2;
    public static final int j6 = 25;
    public static final int j7 = 33;
    public static final int k0 = 8;
    public static final int k1 = 20;
    public static final int k3 = 21;
    public static final int k4 = 0;
    public static final int k5 = 3;
    public static final int k6 = 26;
    public static final int k7 = 34;
    /**
     * Lowercase one-letter names form two runs: l to t count 0 to 8, and w, x and y restart at 0,
     * 1 and 2. The names u, v and z are int arrays, not constants.
     */
    public static final int l = 0;
    public static final int l1 = 21;
    public static final int l4 = 1;
    public static final int l5 = 4;
    public static final int l7 = 35;
    public static final int m = 1;
    public static final int m1 = 22;
    public static final int m2 = 0;
    public static final int m3 = 0;
    public static final int m4 = 2;
    public static final int m5 = 5;
    public static final int m6 = 0;
    public static final int m7 = 36;
    public static final int n = 2;
    public static final int n1 = 23;
    public static final int n2 = 1;
    public static final int n3 = 1;
    public static final int n5 = 6;
    public static final int n6 = 1;
    public static final int n7 = 37;
    public static final int o = 3;
    public static final int o0 = 0;
    public static final int o1 = 24;
    public static final int o2 = 2;
    public static final int o3 = 2;
    public static final int o6 = 2;
    public static final int o7 = 38;
    public static final int p = 4;
    public static final int p0 = 1;
    public static final int p1 = 25;
    public static final int p3 = 3;
    public static final int p4 = 0;
    public static final int p6 = 3;
    public static final int p7 = 39;
    public static final int q = 5;
    public static final int q0 = 2;
    public static final int q1 = 26;
    public static final int q4 = 1;
    public static final int q6 = 4;
    public static final int q7 = 40;
    public static final int r = 6;
    public static final int r0 = 3;
    public static final int r1 = 27;
    public static final int r3 = 1;
    public static final int r4 = 2;
    public static final int r5 = 0;
    public static final int r6 = 5;
    public static final int r7 = 41;
    public static final int s = 7;
    public static final int s0 = 4;
    public static final int s1 = 28;
    public static final int s3 = 2;
    public static final int s4 = 3;
    public static final int s5 = 1;
    public static final int s6 = 6;
    public static final int s7 = 42;
    public static final int t = 8;
    public static final int t0 = 5;
    public static final int t1 = 29;
    public static final int t3 = 3;
    public static final int t4 = 4;
    public static final int t5 = 2;
    public static final int t6 = 7;
    public static final int t7 = 43;
    public static final int u0 = 6;
    public static final int u1 = 30;
    public static final int u3 = 4;
    public static final int u5 = 3;
    public static final int u6 = 8;
    public static final int u7 = 44;
    public static final int v0 = 7;
    public static final int v1 = 31;
    public static final int v3 = 6;
    public static final int v5 = 4;
    public static final int v6 = 9;
    public static final int v7 = 45;
    public static final int w = 0;
    public static final int w0 = 8;
    public static final int w1 = 32;
    public static final int w3 = 7;
    public static final int w5 = 5;
    public static final int w6 = 10;
    public static final int w7 = 46;
    public static final int x = 1;
    public static final int x0 = 9;
    public static final int x1 = 33;
    public static final int x3 = 8;
    public static final int x5 = 6;
    /**
     * x6 skips 11 and y6 skips 13, so the run m6 to y6 goes 0 to 10, then 12, then 14.
     */
    public static final int x6 = 12;
    public static final int x7 = 47;
    public static final int y = 2;
    public static final int y0 = 10;
    public static final int y1 = 34;
    public static final int y3 = 9;
    public static final int y5 = 7;
    public static final int y6 = 14;
    public static final int y7 = 48;
    public static final int z0 = 11;
    public static final int z1 = 35;
    public static final int z5 = 8;
    public static final int z7 = 49;

    /**
     * Values in this array and every array below appear in ascending order, smaller eight-digit
     * values first, with no value repeated within an array. Contents are positional: inserting or
     * removing an element shifts every later element by one. The final modifier fixes only the
     * reference, so any class can still assign to an element, and since all readers share one
     * array object, such a write is seen by all of them. Here a holds 29 values; 2130968998 sits
     * at position 12.
     */
    public static final int[] a = {
        2130968648, 2130968655, 2130968656, 2130968903, 2130968904, 2130968905, 2130968906, 2130968907, 2130968908, 2130968947, 2130968966,
        2130968967, 2130968998, 2130969119, 2130969127, 2130969133, 2130969134, 2130969138, 2130969157, 2130969179, 2130969309, 2130969440,
        2130969490, 2130969498, 2130969499, 2130969946, 2130969950, 2130970083, 2130970097,
    };

    /**
     * With one element, only position 0 is valid; reading position 1 throws
     * ArrayIndexOutOfBoundsException. The value 16842931 also opens X1, C2 and G4.
     */
    public static final int[] b = {
        16842931,
    };

    /**
     * The single value 16843071 also opens N0 and appears inside S1, T1, V1, B6 and Z7, at a
     * different position in each.
     */
    public static final int[] c = {
        16843071,
    };

    /**
     * An empty array: its length is 0, any indexed read throws ArrayIndexOutOfBoundsException, and
     * a loop over it runs zero times. z below is also empty but is a separate object, so d == z is
     * false.
     */
    public static final int[] d = {};
    /**
     * Five of e's six values also occur in a, in the same relative order; only 2130968817 is
     * absent from a. Positions differ between the two: 2130969950 is at position 4 here and at
     * position 26 in a.
     */
    public static final int[] e = {
        2130968648, 2130968655, 2130968817, 2130969119, 2130969950, 2130970097,
    };

    public static final int[] f = {
        2130969025, 2130969163,
    };

    /**
     * Eight values. The first, 16842994, is the only smaller-range value here, and it also appears
     * in I5 and g8.
     */
    public static final int[] g = {
        16842994, 2130968724, 2130968727, 2130969297, 2130969298, 2130969436, 2130969576, 2130969584,
    };

    /**
     * h and D5 hold the same six values in the same order but are two distinct arrays. h == D5 is
     * false while Arrays.equals(h, D5) is true, and a write to one leaves the other unchanged.
     */
    public static final int[] h = {
        16843036, 16843156, 16843157, 16843158, 16843532, 16843533,
    };

    /**
     * The last value of i, 16843161, is also the first value of j and the only value of E5.
     */
    public static final int[] i = {
        16842960, 16843161,
    };

    public static final int[] j = {
        16843161, 16843849, 16843850, 16843851,
    };

    /**
     * 2130968998 recurs across many arrays at different positions: position 3 here, 12 in a and 2
     * in l0, and it is the single value of a2.
     */
    public static final int[] k = {
        16842964, 16843919, 16844096, 2130968998, 2130969026, 2130969286, 2130969287, 2130969288, 2130969936,
    };

    public static final int[] u = {
        2130969927, 2130969928, 2130969932, 2130969933,
    };

    public static final int[] v = {
        2130969282, 2130969283, 2130969284,
    };

    public static final int[] z = {};
    public static final int[] A = {
        16843033, 2130969916, 2130970080, 2130970081,
    };

    /**
     * B's last three values, 2130970074 to 2130970076, are consecutive. Its first value, 16843074,
     * also appears in G5.
     */
    public static final int[] B = {
        16843074, 2130970074, 2130970075, 2130970076,
    };

    /**
     * C and D both begin with 16842804, as do P0, U4, V4, U7, Z7 and j4. The seven values here are
     * that shared first value, a run of four consecutive values from 16843117 to 16843120, and the
     * pair 16843666 and 16843667.
     */
    public static final int[] C = {
        16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667,
    };

    /**
     * D holds 22 values. The four values that end l6 (positions 12 to 15 there) occur here at
     * positions 16, 17, 20 and 21, with 2130969207 and 2130969290 between them, so the two arrays
     * cannot share positions.
     */
    public static final int[] D = {
        16842804, 2130968642, 2130968643, 2130968644, 2130968645, 2130968646, 2130968979, 2130968980, 2130968981, 2130968982, 2130968984,
        2130968985, 2130968986, 2130968987, 2130969002, 2130969061, 2130969097, 2130969106, 2130969207, 2130969290, 2130969993, 2130970048,
    };

    /**
     * After two smaller values, E has a long ascending run from 2130968578 up to 2130968610 in
     * which only 2130968591 is missing. An insertion anywhere in that run shifts the positions of
     * all the values that follow.
     */
    public static final int[] E = {
        16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586,
        2130968587, 2130968588, 2130968589, 2130968590, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598,
        2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609,
        2130968610, 2130968615, 2130968618, 2130968619, 2130968620, 2130968621, 2130968640, 2130968697, 2130968716, 2130968717, 2130968718,
        2130968719, 2130968720, 2130968729, 2130968730, 2130968763, 2130968774, 2130968830, 2130968831, 2130968832, 2130968834, 2130968835,
        2130968836, 2130968837, 2130968862, 2130968864, 2130968886, 2130968918, 2130968963, 2130968964, 2130968965, 2130968969, 2130968974,
        2130968991, 2130968992, 2130968995, 2130968996, 2130968997, 2130969133, 2130969151, 2130969293, 2130969294, 2130969295, 2130969296,
        2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969466, 2130969467,
        2130969468, 2130969489, 2130969491, 2130969506, 2130969508, 2130969509, 2130969510, 2130969546, 2130969549, 2130969550, 2130969551,
        2130969903, 2130969904, 2130969958, 2130970016, 2130970018, 2130970019, 2130970020, 2130970022, 2130970023, 2130970024, 2130970025,
        2130970036, 2130970037, 2130970100, 2130970101, 2130970103, 2130970104, 2130970149, 2130970169, 2130970170, 2130970171, 2130970172,
        2130970173, 2130970174, 2130970175, 2130970176, 2130970177, 2130970178,
    };

    /**
     * 22 values. The first fifteen are nearly consecutive: 2130968649, then 2130968659 to
     * 2130968673 with 2130968664 missing.
     */
    public static final int[] F = {
        2130968649, 2130968659, 2130968660, 2130968661, 2130968662, 2130968663, 2130968665, 2130968666, 2130968667, 2130968668, 2130968669,
        2130968670, 2130968671, 2130968672, 2130968673, 2130969135, 2130969136, 2130969368, 2130969446, 2130969448, 2130970147, 2130970148,
    };

    public static final int[] c0 = {
        16843065, 2130969124, 2130969158, 2130969380, 2130969569, 2130969571, 2130970112, 2130970115, 2130970120,
    };

    /**
     * The values 2130969459, 2130969461 and 2130969462, at positions 13 to 15 here, also run
     * together in n0 and u2, but at other positions.
     */
    public static final int[] l0 = {
        2130968617, 2130968657, 2130968998, 2130969044, 2130969045, 2130969046, 2130969047, 2130969048, 2130969049, 2130969050, 2130969128,
        2130969376, 2130969439, 2130969459, 2130969461, 2130969462, 2130969520,
    };

    public static final int[] m0 = {
        16843072, 2130968893, 2130969173,
    };

    /**
     * u2 is an exact slice of n0: n0 positions 14 to 20 (2130969316 through 2130969465) hold the
     * same seven values in the same order as u2 positions 0 to 6, so an offset of 14 maps one onto
     * the other. Positions 21 and 22 hold the pair that makes up b4.
     */
    public static final int[] n0 = {
        16843039, 16843040, 16843840, 2130968657, 2130968680, 2130968681, 2130968682, 2130968683, 2130968684, 2130968686, 2130968687,
        2130968688, 2130968689, 2130969113, 2130969316, 2130969317, 2130969318, 2130969459, 2130969461, 2130969462, 2130969465, 2130969555,
        2130969563, 2130969567,
    };

    public static final int[] L0 = {
        2130968622,
    };

    public static final int[] M0 = {
        2130969505, 2130969566,
    };

    /**
     * N0 and h5 share 2130968909, 2130968910, 2130968912, 2130968913 and 2130968915. h5 also holds
     * 2130968911 and 2130968914, which N0 skips, so 2130968912 sits at position 10 here but at
     * position 3 in h5.
     */
    public static final int[] N0 = {
        16843071, 16843072, 2130968740, 2130968741, 2130968742, 2130968744, 2130968745, 2130968746, 2130968909, 2130968910, 2130968912,
        2130968913, 2130968915,
    };

    public static final int[] O0 = {
        16843016, 2130968760, 2130968761, 2130968762,
    };

    /**
     * 42 values, the seven smaller ones first. The b4 pair, 2130969555 and 2130969563, sits at
     * positions 37 and 38 here, just after 2130969522 at 36.
     */
    public static final int[] P0 = {
        16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968766, 2130968767, 2130968771, 2130968772, 2130968775,
        2130968776, 2130968777, 2130968779, 2130968780, 2130968781, 2130968782, 2130968783, 2130968784, 2130968785, 2130968790, 2130968791,
        2130968792, 2130968794, 2130968810, 2130968811, 2130968812, 2130968813, 2130968814, 2130968815, 2130968816, 2130969014, 2130969125,
        2130969139, 2130969143, 2130969522, 2130969555, 2130969563, 2130969573, 2130970038, 2130970053,
    };

    public static final int[] F1 = {
        2130968765, 2130968786, 2130968787, 2130968788, 2130969552, 2130969585, 2130969586,
    };

    public static final int[] G1 = {
        2130969159, 2130969161, 2130969162,
    };

    public static final int[] H1 = {
        2130968806, 2130968809,
    };

    public static final int[] K1 = {
        2130968807, 2130969348, 2130969553,
    };

    public static final int[] O1 = {
        2130968821, 2130968822, 2130968823, 2130968916, 2130969028, 2130969029, 2130969030, 2130969031, 2130969032, 2130969033, 2130969034,
        2130969035, 2130969043, 2130969108, 2130969371, 2130969540, 2130969542, 2130969937, 2130970083, 2130970085, 2130970086, 2130970093,
        2130970096, 2130970099,
    };

    public static final int[] P1 = {
        2130969220, 2130969221,
    };

    /**
     * 16843173 also leads s2 and appears in D4. Here it is followed by 16843551 and 16844359.
     */
    public static final int[] Q1 = {
        16843173, 16843551, 16844359, 2130968623, 2130969201,
    };

    /**
     * R1 shares its first two values, 16843015 and 2130968721, and also 2130968731 with L3. Its
     * last value, 2130968732, is not in L3.
     */
    public static final int[] R1 = {
        16843015, 2130968721, 2130968731, 2130968732,
    };

    /**
     * S1, T1, V1 and A2 share a long ascending run starting at 2130969222, and each of them skips
     * 2130969268. They differ in a few members: V1 lacks 2130969240 and 2130969263, which S1
     * holds, and A2 lacks 2130969256. The position of a shared value therefore varies by array.
     */
    public static final int[] S1 = {
        16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072,
        16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770,
        16843840, 2130968628, 2130968631, 2130968675, 2130968676, 2130968677, 2130968759, 2130968898, 2130968899, 2130968978, 2130969077,
        2130969078, 2130969079, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088,
        2130969089, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969115, 2130969222, 2130969223, 2130969224, 2130969225,
        2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236,
        2130969237, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247,
        2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258,
        2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969269, 2130969270,
        2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969280, 2130969285, 2130969430, 2130969431,
        2130969474, 2130969481, 2130969487, 2130969500, 2130969501, 2130969502, 2130970123, 2130970125, 2130970127, 2130970160,
    };

    /**
     * T1 holds 2130969214 and 2130969281, which S1 does not, while S1 holds 16843551 and
     * 2130968628, which T1 lacks. Neither array is a prefix or slice of the other.
     */
    public static final int[] T1 = {
        16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997, 16842998, 16842999, 16843000, 16843001,
        16843002, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968675,
        2130968676, 2130968677, 2130968759, 2130968798, 2130968799, 2130968800, 2130968801, 2130968802, 2130968895, 2130968898, 2130968899,
        2130969077, 2130969078, 2130969079, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087,
        2130969088, 2130969089, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969115, 2130969214, 2130969222, 2130969223,
        2130969224, 2130969225, 2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234,
        2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245,
        2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256,
        2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267,
        2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969280, 2130969281,
        2130969285,
    };

    public static final int[] U1 = {
        2130968901, 2130969486,
    };

    /**
     * V1 adds 16843189 and 16843190 after 16843072, values S1 does not hold. As a result, 16843551
     * sits at position 13 in S1 but at position 15 here.
     */
    public static final int[] V1 = {
        16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072,
        16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701,
        16843702, 16843770, 16843840, 2130968628, 2130968631, 2130968675, 2130968676, 2130968677, 2130968759, 2130968894, 2130968898,
        2130968899, 2130968962, 2130968978, 2130969077, 2130969078, 2130969079, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084,
        2130969085, 2130969086, 2130969087, 2130969088, 2130969089, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969115,
        2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232,
        2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969241, 2130969242, 2130969243, 2130969244,
        2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255,
        2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969264, 2130969265, 2130969266, 2130969267,
        2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969280, 2130969285,
        2130969430, 2130969431, 2130969474, 2130969481, 2130969487, 2130969502, 2130970125, 2130970127,
    };

    public static final int[] W1 = {
        2130969200, 2130969935,
    };

    public static final int[] X1 = {
        16842931, 2130969217, 2130969218, 2130969219, 2130969268, 2130969278, 2130969279,
    };

    public static final int[] Y1 = {
        2130968638, 2130968941, 2130968942, 2130968943, 2130968944, 2130968945, 2130968946, 2130968948, 2130968949, 2130968950, 2130969378,
    };

    public static final int[] Z1 = {
        2130968636, 2130968637, 2130968674, 2130968829, 2130968983, 2130969112, 2130969902, 2130970059,
    };

    public static final int[] a2 = {
        2130968998,
    };

    public static final int[] b2 = {
        2130968820, 2130968998, 2130969036, 2130969037, 2130969125, 2130969573, 2130969577,
    };

    public static final int[] c2 = {
        2130968678, 2130968679,
    };

    public static final int[] f2 = {
        16842766, 2130968657, 2130968658, 2130968696, 2130968998, 2130969014, 2130969051, 2130969052, 2130969125, 2130969137, 2130969370,
        2130969496, 2130969522, 2130969555, 2130969563, 2130969573, 2130970142,
    };

    /**
     * g2 is c2's first element alone, 2130968678.
     */
    public static final int[] g2 = {
        2130968678,
    };

    public static final int[] i2 = {
        2130969190, 2130969291,
    };

    public static final int[] j2 = {
        2130969098, 2130969099, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104,
    };

    public static final int[] k2 = {
        16844082, 16844083, 16844095, 16844143, 16844144, 2130969096, 2130969105, 2130969106, 2130969107, 2130970132,
    };

    public static final int[] l2 = {
        16843017, 16843264, 2130969110,
    };

    /**
     * q2 is p2 with its middle value 16842960 removed, so 16842961 is at position 2 in p2 but at
     * position 1 in q2.
     */
    public static final int[] p2 = {
        16842755, 16842960, 16842961,
    };

    public static final int[] q2 = {
        16842755, 16842961,
    };

    public static final int[] r2 = {
        16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051,
    };

    public static final int[] s2 = {
        16843173, 16844052,
    };

    public static final int[] t2 = {
        2130968625, 2130968690, 2130968715, 2130968917, 2130968938, 2130969152, 2130969153, 2130969154, 2130969155, 2130969457, 2130969524,
        2130969525, 2130969533, 2130970162,
    };

    public static final int[] u2 = {
        2130969316, 2130969317, 2130969318, 2130969459, 2130969461, 2130969462, 2130969465,
    };

    /**
     * v2 holds all ten values from 16843551 to 16843560, while w2 and y2 omit 16843552 and
     * 16843553. a8 starts at 16843552 and ends with 2130970123, which v2 also holds.
     */
    public static final int[] v2 = {
        16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968940,
        2130969111, 2130969430, 2130969432, 2130970123, 2130970125, 2130970127,
    };

    /**
     * w2 and y2 agree on their first 16 values and differ only in the last five: w2 ends
     * 2130970164 to 2130970168, and y2 ends 2130970163 to 2130970167. Position 16 therefore holds
     * 2130970164 in w2 but 2130970163 in y2.
     */
    public static final int[] w2 = {
        16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968940, 2130969111, 2130969430,
        2130969432, 2130970125, 2130970127, 2130970164, 2130970165, 2130970166, 2130970167, 2130970168,
    };

    public static final int[] x2 = {
        2130968940, 2130968978, 2130969111, 2130969198, 2130969432, 2130969474, 2130969476, 2130969477, 2130969478, 2130969479, 2130969896,
        2130970125,
    };

    public static final int[] y2 = {
        16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968940, 2130969111, 2130969430,
        2130969432, 2130970125, 2130970127, 2130970163, 2130970164, 2130970165, 2130970166, 2130970167,
    };

    public static final int[] z2 = {
        2130969111, 2130969432, 2130969433, 2130969434, 2130969449, 2130969451, 2130969452, 2130970129, 2130970130, 2130970131, 2130970157,
        2130970158, 2130970159,
    };

    public static final int[] A2 = {
        16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968675, 2130968676, 2130968677,
        2130968759, 2130968898, 2130968899, 2130969115, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 2130969228,
        2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239,
        2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250,
        2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262,
        2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274,
        2130969275, 2130969276, 2130969277, 2130969280, 2130969285, 2130969369, 2130969373, 2130969379, 2130969383,
    };

    public static final int[] B2 = {
        16842927, 16842948, 16843046, 16843047, 16843048, 2130968967, 2130968972, 2130969374, 2130969572,
    };

    public static final int[] C2 = {
        16842931, 16842996, 16842997, 16843137,
    };

    public static final int[] D2 = {
        2130969156, 2130969160,
    };

    public static final int[] G2 = {
        16843436, 16843437,
    };

    public static final int[] H2 = {
        2130968650, 2130968651, 2130968652, 2130968653,
    };

    public static final int[] I2 = {
        2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325,
    };

    public static final int[] J2 = {
        16843296, 16843916, 2130969580, 2130969581, 2130969582, 2130969583,
    };

    /**
     * Q2 begins with 16842964, the same first value as k and e8, and z3's first four values equal
     * Q2's positions 1 to 4. Positions 16 to 18 hold 2130969522, 2130969555 and 2130969563, a trio
     * that also occurs consecutively in P0, f2 and K3.
     */
    public static final int[] Q2 = {
        16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968657, 2130968658, 2130968926, 2130968998, 2130969138, 2130969140,
        2130969141, 2130969142, 2130969144, 2130969145, 2130969522, 2130969555, 2130969563, 2130969938, 2130969939, 2130970098,
    };

    public static final int[] l3 = {
        16842766, 2130968764, 2130969552, 2130969586,
    };

    public static final int[] q3 = {
        16843277, 2130968951, 2130968952, 2130968953, 2130968954, 2130969445, 2130969507, 2130970179, 2130970180, 2130970181,
    };

    public static final int[] z3 = {
        16843191, 16843192, 16843193, 16843194, 2130969171, 2130969183, 2130969184, 2130969191, 2130969192, 2130969196,
    };

    public static final int[] K3 = {
        16843237, 2130968743, 2130968766, 2130968768, 2130968769, 2130968770, 2130968771, 2130969522, 2130969555, 2130969563, 2130969929,
        2130969938, 2130969939,
    };

    /**
     * L3 contains both values of Y3: 2130968731 at position 5 and 2130970144 at position 10. That
     * last value is also H5's only value.
     */
    public static final int[] L3 = {
        16843015, 2130968721, 2130968723, 2130968725, 2130968726, 2130968731, 2130968758, 2130968773, 2130969015, 2130969022, 2130970144,
    };

    public static final int[] W3 = {
        2130969930, 2130969931,
    };

    public static final int[] X3 = {
        2130968968, 2130968970, 2130968971, 2130968973, 2130969208,
    };

    public static final int[] Y3 = {
        2130968731, 2130970144,
    };

    /**
     * The pair 2130969555 and 2130969563 recurs side by side in n0, P0, f2, Q2, K3, G4, i5, h5, q5
     * and B6. D4 holds only 2130969555.
     */
    public static final int[] b4 = {
        2130969555, 2130969563,
    };

    public static final int[] e4 = {
        2130970062, 2130970063, 2130970064, 2130970116, 2130970117, 2130970118,
    };

    /**
     * f4 and j4 differ only at position 0 (16843958 here, 16842804 in j4); positions 1 and 2 hold
     * the same values.
     */
    public static final int[] f4 = {
        16843958, 16844159, 2130969290,
    };

    public static final int[] j4 = {
        16842804, 16844159, 2130969290,
    };

    public static final int[] n4 = {
        2130968808, 2130969199,
    };

    public static final int[] o4 = {
        2130969310, 2130969312, 2130969439, 2130969947, 2130970084,
    };

    public static final int[] u4 = {
        16842766, 16842960, 16843156, 16843230, 16843231, 16843232,
    };

    /**
     * Five of u4's six values appear here, but 16843232 does not, because v4 jumps from 16843231
     * to 16843233.
     */
    public static final int[] v4 = {
        16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375,
        2130968591, 2130968611, 2130968613, 2130968624, 2130968902, 2130969144, 2130969145, 2130969447, 2130969570, 2130970106,
    };

    public static final int[] w4 = {
        16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969495, 2130969940,
    };

    public static final int[] x4 = {
        2130969384, 2130969385, 2130969386, 2130969387, 2130969388, 2130969389,
    };

    public static final int[] y4 = {
        2130968628, 2130968631, 2130968978, 2130969429, 2130969431, 2130969474, 2130969500, 2130969501, 2130969502, 2130970125,
    };

    public static final int[] z4 = {
        2130969450, 2130969453,
    };

    public static final int[] A4 = {
        2130968634, 2130968939, 2130969214, 2130969390, 2130969430, 2130969574,
    };

    public static final int[] B4 = {
        2130968955, 2130969215,
    };

    public static final int[] C4 = {
        2130969990, 2130969991, 2130969992,
    };

    public static final int[] D4 = {
        16843093, 16843097, 16843173, 2130969315, 2130969555,
    };

    public static final int[] E4 = {
        2130968657, 2130968998, 2130969169, 2130969170, 2130969175, 2130969176, 2130969180, 2130969181, 2130969182, 2130969194, 2130969195,
        2130969196, 2130969204, 2130969375,
    };

    public static final int[] F4 = {
        2130969118, 2130969178, 2130969377, 2130969459, 2130969465,
    };

    /**
     * G4 holds 35 values. X3's 2130968970 and 2130968971 appear here at positions 5 and 6, and the
     * array ends with the run 2130969941 to 2130969944 followed by 2130970107.
     */
    public static final int[] G4 = {
        16842931, 16842964, 16842973, 16843039, 2130968699, 2130968970, 2130968971, 2130968989, 2130968998, 2130969118, 2130969170, 2130969172,
        2130969174, 2130969175, 2130969176, 2130969177, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188,
        2130969189, 2130969193, 2130969196, 2130969197, 2130969375, 2130969555, 2130969563, 2130969941, 2130969942, 2130969943, 2130969944,
        2130970107,
    };

    public static final int[] H4 = {
        2130968805, 2130969989,
    };

    public static final int[] I4 = {
        2130968639, 2130968975, 2130968976, 2130968977, 2130969289, 2130969365, 2130969372, 2130969435, 2130969443, 2130969455, 2130969523,
        2130969910, 2130969911, 2130969912, 2130969913, 2130969914, 2130970108, 2130970109, 2130970110,
    };

    public static final int[] J4 = {
        16843126, 16843465, 2130969456,
    };

    public static final int[] K4 = {
        2130969926,
    };

    /**
     * 16842972 and 16843551 also occur in S1 and V1, and 2130970160 is S1's last value.
     */
    public static final int[] L4 = {
        16842972, 16843551, 2130969256, 2130969430, 2130970160,
    };

    /**
     * The single value 2130969348 is also the middle value of K1.
     */
    public static final int[] M4 = {
        2130969348,
    };

    public static final int[] O4 = {
        2130969381, 2130970146,
    };

    public static final int[] P4 = {
        2130969458, 2130969464,
    };

    public static final int[] Q4 = {
        16842948, 16842987, 16842993, 2130969053, 2130969054, 2130969055, 2130969056, 2130969057, 2130969216, 2130969521, 2130969901,
        2130969917,
    };

    public static final int[] R4 = {
        2130969164,
    };

    public static final int[] S4 = {
        2130968685,
    };

    public static final int[] U4 = {
        16842804, 16843087, 16843088, 2130968956, 2130968958, 2130968998, 2130969109, 2130969126, 2130969439, 2130969938, 2130969939,
        2130970082,
    };

    public static final int[] V4 = {
        16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968629, 2130968630, 2130968641, 2130968810, 2130968892,
        2130968957, 2130969114, 2130969118, 2130969126, 2130969146, 2130969213, 2130969503, 2130969504, 2130969543, 2130969544, 2130969545,
        2130969945, 2130969954, 2130970143, 2130970161,
    };

    public static final int[] W4 = {
        2130968921, 2130968922, 2130968923, 2130968924, 2130968925, 2130968927, 2130968928, 2130968929, 2130968930, 2130968931,
    };

    public static final int[] h5 = {
        2130968909, 2130968910, 2130968911, 2130968912, 2130968913, 2130968914, 2130968915, 2130969555, 2130969563, 2130969938, 2130969939,
    };

    public static final int[] i5 = {
        16843039, 16843040, 16843840, 2130968657, 2130968680, 2130968920, 2130969555, 2130969563,
    };

    /**
     * 25 values. 16842766 leads this array, just as it leads f2, l3, u4 and B6.
     */
    public static final int[] o5 = {
        16842766, 16842788, 16843078, 16843486, 16843487, 2130969116, 2130969117, 2130969202, 2130969203, 2130969382, 2130970060, 2130970061,
        2130970065, 2130970066, 2130970067, 2130970071, 2130970072, 2130970073, 2130970077, 2130970078, 2130970079, 2130970112, 2130970113,
        2130970114, 2130970119,
    };

    public static final int[] p5 = {
        2130969898, 2130969899, 2130969900,
    };

    public static final int[] q5 = {
        16843039, 2130968612, 2130968632, 2130968654, 2130968657, 2130968658, 2130968998, 2130969366, 2130969555, 2130969563,
    };

    public static final int[] B5 = {
        16842930, 16843126, 16843131, 16843362, 2130969490,
    };

    public static final int[] C5 = {
        16842960, 2130968900,
    };

    public static final int[] D5 = {
        16843036, 16843156, 16843157, 16843158, 16843532, 16843533,
    };

    public static final int[] E5 = {
        16843161,
    };

    public static final int[] F5 = {
        2130968959,
    };

    public static final int[] G5 = {
        16843044, 16843045, 16843074, 2130969575, 2130969909, 2130969956, 2130969957, 2130969959, 2130970068, 2130970069, 2130970070,
        2130970111, 2130970121, 2130970122,
    };

    public static final int[] H5 = {
        2130970144,
    };

    public static final int[] I5 = {
        16842754, 16842994, 16843087,
    };

    /**
     * 27 values forming a nearly continuous run from 2130969960 to 2130969988; only 2130969982 and
     * 2130969985 are missing from those 29 numbers.
     */
    public static final int[] J5 = {
        2130969960, 2130969961, 2130969962, 2130969963, 2130969964, 2130969965, 2130969966, 2130969967, 2130969968, 2130969969, 2130969970,
        2130969971, 2130969972, 2130969973, 2130969974, 2130969975, 2130969976, 2130969977, 2130969978, 2130969979, 2130969980, 2130969981,
        2130969983, 2130969984, 2130969986, 2130969987, 2130969988,
    };

    public static final int[] l6 = {
        16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969097,
        2130969106, 2130969993, 2130970048,
    };

    public static final int[] z6 = {
        2130970043,
    };

    /**
     * B6 opens with seven smaller values, then runs from 2130968704 to 2130968714 without gaps,
     * eleven consecutive values at positions 7 to 17.
     */
    public static final int[] B6 = {
        16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968704, 2130968705, 2130968706, 2130968707, 2130968708,
        2130968709, 2130968710, 2130968711, 2130968712, 2130968713, 2130968714, 2130968932, 2130968933, 2130968934, 2130968935, 2130968936,
        2130968937, 2130969004, 2130969005, 2130969006, 2130969007, 2130969008, 2130969009, 2130969010, 2130969011, 2130969016, 2130969017,
        2130969018, 2130969019, 2130969020, 2130969021, 2130969023, 2130969024, 2130969027, 2130969120, 2130969121, 2130969122, 2130969123,
        2130969129, 2130969130, 2130969131, 2130969132, 2130969469, 2130969470, 2130969471, 2130969472, 2130969473, 2130969483, 2130969484,
        2130969485, 2130969492, 2130969493, 2130969494, 2130969555, 2130969563, 2130969919, 2130969920, 2130969921, 2130969922, 2130969923,
        2130969924, 2130969925, 2130969951, 2130969952, 2130969953,
    };

    public static final int[] U7 = {
        16842804, 2130969012, 2130969013,
    };

    /**
     * Y7 repeats a's run from 2130968903 to 2130968908 and also holds 2130969309, 2130969490,
     * 2130969946 and 2130970083 from a. A shared value's position cannot be carried over between
     * them: 2130968903 is at position 3 in a and position 5 here.
     */
    public static final int[] Y7 = {
        16842927, 16843072, 2130968722, 2130968818, 2130968819, 2130968903, 2130968904, 2130968905, 2130968906, 2130968907, 2130968908,
        2130969309, 2130969311, 2130969367, 2130969375, 2130969437, 2130969438, 2130969490, 2130969946, 2130969948, 2130969949, 2130970083,
        2130970087, 2130970088, 2130970089, 2130970090, 2130970091, 2130970092, 2130970094, 2130970095,
    };

    public static final int[] Z7 = {
        16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968657,
    };

    public static final int[] a8 = {
        16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130970123,
    };

    public static final int[] b8 = {
        16842960, 2130968647, 2130968896, 2130968897, 2130968993, 2130969215, 2130969427, 2130969474, 2130969918, 2130970124, 2130970126,
    };

    /**
     * The first value, 2130968900, is C5's second value.
     */
    public static final int[] c8 = {
        2130968900, 2130969516, 2130969517, 2130969518, 2130969519,
    };

    public static final int[] d8 = {
        16842752, 16842970, 2130969460, 2130969463, 2130970058,
    };

    public static final int[] e8 = {
        16842964, 2130968657, 2130968658,
    };

    /**
     * The single value 16842948 opens S1, T1, V1, A2 and Q4, and it is B2's second value.
     */
    public static final int[] f8 = {
        16842948,
    };

    /**
     * The first value, 16842960, also opens i, C5 and b8. 16842994 also appears in g and I5.
     */
    public static final int[] g8 = {
        16842960, 16842994, 16842995,
    };

}
