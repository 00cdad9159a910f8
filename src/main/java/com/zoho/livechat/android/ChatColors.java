package com.zoho.livechat.android;

/** Theme attributes of the chat: colours, and drawable references for the rating icons. */
public final class ChatColors {
    public static final int A = R.attr.A;
    public static final int a = R.attr.a;
    public static final int accentColor = R.attr.accentColor;
    public static final int actionsBackground = R.attr.actionsBackground;
    public static final int actionsListBackground = R.attr.actionsListBackground;
    public static final int actionTextColor = R.attr.actionTextColor;
    public static final int attachmentActionTintLeft = R.attr.attachmentActionTintLeft;
    public static final int attachmentActionTintRight = R.attr.attachmentActionTintRight;
    public static final int attachmentCardBackgroundLeft = R.attr.attachmentCardBackgroundLeft;
    public static final int attachmentCardBackgroundRight = R.attr.attachmentCardBackgroundRight;
    public static final int attachmentMetaTextColor = R.attr.attachmentMetaTextColor;
    public static final int B = R.attr.B;
    public static final int botMessageTime = R.attr.botMessageTime;
    public static final int C = R.attr.C;
    public static final int c1 = R.attr.c1;
    public static final int cardBackground = R.attr.cardBackground;
    public static final int categoryBackgroundColor = R.attr.categoryBackgroundColor;
    public static final int commentTextColorLeft = R.attr.commentTextColorLeft;
    public static final int commentTimeColorLeft = R.attr.commentTimeColorLeft;
    public static final int commentTimeColorRight = R.attr.commentTimeColorRight;
    public static final int D = R.attr.D;
    public static final int d1 = R.attr.d1;
    public static final int E = R.attr.E;
    public static final int elementBackground = R.attr.elementBackground;
    public static final int F = R.attr.F;
    public static final int feedbackCardBackground = R.attr.feedbackCardBackground;
    public static final int feedbackCardStroke = R.attr.feedbackCardStroke;
    public static final int feedbackRequestBackground = R.attr.feedbackRequestBackground;
    public static final int G = R.attr.G;
    public static final int j = R.attr.j;
    public static final int k1 = R.attr.k1;
    public static final int l1 = R.attr.l1;
    public static final int loadMoreLineColor = R.attr.loadMoreLineColor;
    public static final int m1 = R.attr.m1;
    public static final int messageTime = R.attr.messageTime;
    public static final int moderationIconColor = R.attr.moderationIconColor;
    public static final int n = R.attr.n;
    public static final int o = R.attr.o;
    public static final int operatorMessageTimeColor = R.attr.operatorMessageTimeColor;
    public static final int p = R.attr.p;
    public static final int q = R.attr.q;
    public static final int r = R.attr.r;
    public static final int ratingOneIcon = R.attr.ratingOneIcon;
    public static final int ratingThreeIcon = R.attr.ratingThreeIcon;
    public static final int ratingTwoIcon = R.attr.ratingTwoIcon;
    public static final int resourceItemBackground = R.attr.resourceItemBackground;
    public static final int s = R.attr.s;
    public static final int t = R.attr.t;
    public static final int toolbarIconColor = R.attr.toolbarIconColor;
    public static final int u = R.attr.u;
    public static final int v = R.attr.v;
    public static final int visitorMessageTimeColor = R.attr.visitorMessageTimeColor;
    public static final int w = R.attr.w;
    public static final int x = R.attr.x;
    public static final int y = R.attr.y;
    public static final int z = R.attr.z;

    private ChatColors() {
    }
}
