package com.zoho.livechat.android;

/** Icons of the library. */
public final class IconResources {
    public static final int statusSending = R.drawable.status_sending;
    public static final int statusSent = R.drawable.status_sent;
    public static final int statusRead = R.drawable.status_read;
    public static final int statusFailure = R.drawable.status_failure;
    public static final int defaultLauncherIcon = R.drawable.launcher_icon;
    public static final int category_icon_dark = R.drawable.category_icon_dark;
    public static final int category_icon_light = R.drawable.category_icon_light;
    public static final int resourceIconDark = R.drawable.resource_icon_dark;
    public static final int resourceIconLight = R.drawable.resource_icon_light;
    public static final int timeSlotHomeIcon = R.drawable.close_icon;
    public static final int timeZoneHomeIcon = R.drawable.back_icon;
    public static final int bubbleBackground = R.drawable.bubble_background;
    public static final int downloadIcon = R.drawable.download;
    public static final int failedStatusIcon = R.drawable.status_failure;
    public static final int gifTypeIcon = R.drawable.type_gif;
    public static final int imageTypeIcon = R.drawable.type_image;
    public static final int pauseIcon = R.drawable.pause;
    public static final int playIcon = R.drawable.play;
    public static final int progressActionIcon = R.drawable.transfer_stop;
    public static final int retryIcon = R.drawable.retry;
    public static final int videoTypeIcon = R.drawable.type_video;

    private IconResources() {
    }
}
