package com.zoho.livechat.android;

/** Colour resources of the chat. */
public final class ColorResources {
    public static final int blurOverlay = R.color.blurOverlay;

    private ColorResources() {
    }
}
