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
    public static final int launcher = R.layout.launcher;
    public static final int launcherDismissBar = R.layout.launcher_dismiss_bar;
    public static final int articlesScreen = R.layout.articles_screen;
    public static final int articlesHeaderRow = R.layout.row_articles_header;
    public static final int articleRow = R.layout.row_article;
    public static final int articleCategoryRow = R.layout.row_article_category;
    public static final int resourceMessageRow = R.layout.row_resource_message;
    public static final int articleScreen = R.layout.article_screen;

    private LayoutIds() {
    }
}
