package com.zoho.livechat.android;

/** Text appearances of the chat. */
public final class LiveChatStyle {
    public static final int OperatorMessageText = R.style.OperatorMessageText;
    public static final int VisitorMessageText = R.style.VisitorMessageText;

    private LiveChatStyle() {
    }
}
