package com.zoho.livechat.android;

/** Layouts of the library. */
public final class LayoutIds {
    public static final int chatScreen = R.layout.chat_screen;
    public static final int incomingMessageRow = R.layout.row_message_incoming;
    public static final int outgoingMessageRow = R.layout.row_message_outgoing;
    public static final int typingRow = R.layout.row_typing;
    public static final int loadMoreRow = R.layout.row_load_more;
    public static final int placeholderRow = R.layout.row_placeholder;
    public static final int chatStatusRow = R.layout.row_card_action;
    public static final int actionButtonRow = R.layout.row_card_action;
    public static final int feedbackRow = R.layout.row_feedback;
    public static final int fileRowIncoming = R.layout.row_file_incoming;
    public static final int fileRowOutgoing = R.layout.row_file_outgoing;
    public static final int mediaRowIncoming = R.layout.row_media_incoming;
    public static final int mediaRowOutgoing = R.layout.row_media_outgoing;
    public static final int audioRowIncoming = R.layout.row_audio_incoming;
    public static final int audioRowOutgoing = R.layout.row_audio_outgoing;
    public static final int imagePagerItem = R.layout.image_pager_page;
    public static final int imagePagerScreen = R.layout.image_pager_screen;

    private LayoutIds() {
    }
}
