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
    public static final int inputNameRow = R.layout.row_input_name;
    public static final int inputEmailRow = R.layout.row_input_email;
    public static final int emailInputRow = R.layout.row_email_input;
    public static final int telephoneInputRow = R.layout.row_telephone_input;
    public static final int starRatingRow = R.layout.row_star_rating;
    public static final int optionsWidgetRow = R.layout.row_options_widget;
    public static final int sliderRow = R.layout.row_slider;
    public static final int timeSlotOptionsRow = R.layout.row_time_slot_options;
    public static final int inputCardRow = R.layout.row_input_card;
    public static final int timeSlotCardRow = R.layout.row_time_slot_card;
    public static final int timeSlotFragment = R.layout.time_slot_picker;
    public static final int timeSlotGroup = R.layout.time_slot_group;
    public static final int timeSlotItem = R.layout.time_slot_item;
    public static final int timeZoneFragment = R.layout.time_zone_search;
    public static final int timeZoneItem = R.layout.time_zone_row;
    public static final int fileRowIncoming = R.layout.row_file_incoming;
    public static final int fileRowOutgoing = R.layout.row_file_outgoing;
    public static final int mediaRowIncoming = R.layout.row_media_incoming;
    public static final int mediaRowOutgoing = R.layout.row_media_outgoing;
    public static final int audioRowIncoming = R.layout.row_audio_incoming;
    public static final int audioRowOutgoing = R.layout.row_audio_outgoing;
    public static final int imagePagerItem = R.layout.image_pager_page;
    public static final int imagePagerScreen = R.layout.image_pager_screen;
    public static final int displayCardRow = R.layout.row_display_card;
    public static final int carouselRow = R.layout.row_carousel;
    public static final int articlesCardRow = R.layout.row_articles_card;
    public static final int pagedCarouselRow = R.layout.row_paged_carousel;
    public static final int linkPreviewRow = R.layout.row_link_preview;
    public static final int suggestionsCardRow = R.layout.row_suggestions_card;
    public static final int locationCardRow = R.layout.row_location_card;

    private LayoutIds() {
    }
}
