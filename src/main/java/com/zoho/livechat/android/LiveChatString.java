package com.zoho.livechat.android;

/** String resources of the chat. */
public final class LiveChatString {
    public static final int articles_count_single = R.string.articles_count_single;
    public static final int currentTimeZoneFormat = R.string.currentTimeZoneFormat;
    public static final int operatorWaitingResponse = R.string.operatorWaitingResponse;
    public static final int resourceViewsMultiple = R.string.resourceViewsMultiple;
    public static final int resourceViewsNone = R.string.resourceViewsNone;
    public static final int resourceViewsSingle = R.string.resourceViewsSingle;
    public static final int searchHint = R.string.searchHint;
    public static final int siq_articles_count_many = R.string.siq_articles_count_many;
    public static final int sub_categories_count_one = R.string.sub_categories_count_one;
    public static final int sub_categories_counts = R.string.sub_categories_counts;
    public static final int timeSlotSubmit = R.string.timeSlotSubmit;
    public static final int timeSlotTitle = R.string.timeSlotTitle;
    public static final int timeZoneTitle = R.string.timeZoneTitle;

    private LiveChatString() {
    }
}
