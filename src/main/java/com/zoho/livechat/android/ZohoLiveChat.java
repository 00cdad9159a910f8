package com.zoho.livechat.android;

/**
 * The library's entry points for the host app.
 */
public class ZohoLiveChat {

    private static final ApplicationManager applicationManager = new ApplicationManager();

    /** Follows the host app's activities from the library's start on. */
    public static ApplicationManager getApplicationManager() {
        return applicationManager;
    }
}
