package com.zoho.livechat.android;

import android.database.Cursor;

import com.zoho.livechat.android.provider.DatabaseUtility;

/**
 * The library's entry points for the host app.
 */
public class ZohoLiveChat {

    private static final ApplicationManager applicationManager = new ApplicationManager();

    /** Follows the host app's activities from the library's start on. */
    public static ApplicationManager getApplicationManager() {
        return applicationManager;
    }

    /** The unread messages of the stored chats. */
    public static final class f_2 {
        private f_2() {
        }

        public static int d() {
            try (Cursor cursor = DatabaseUtility.executeRawQuery("SELECT SUM(UNREAD_COUNT) FROM SIQ_CONVERSATIONS")) {
                return cursor.moveToFirst() ? cursor.getInt(0) : 0;
            }
        }
    }
}
