package com.zoho.livechat.android;

/** Menus of the chat screens. */
public final class LiveChatMenu {
    public static final int timeSlotMenu = R.menu.time_slot;
    public static final int timeZoneMenu = R.menu.time_zone;

    private LiveChatMenu() {
    }
}
