package com.zoho.livechat.android;

/** String resources of the chat. */
public final class LiveChatString {
    public static final int operatorWaitingResponse = R.string.operatorWaitingResponse;

    private LiveChatString() {
    }
}
