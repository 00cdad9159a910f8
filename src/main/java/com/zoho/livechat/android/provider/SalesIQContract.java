package com.zoho.livechat.android.provider;

import android.net.Uri;

/**
 * The content URIs of the library's tables, served by {@link MobilistenInitProvider}.
 */
public final class SalesIQContract {

    /**
     * Has to equal the provider's authority in the manifest. table() compares whole URIs built
     * from it.
     */
    public static final String AUTHORITY = "com.zoho.livechat.android.initprovider";

    private SalesIQContract() {
    }

    /** The notifications shown of pushed messages. */
    public static final class PushNotifications {
        public static final String TABLE = "SIQ_PUSH_NOTIFICATIONS";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/pushnotifications");

        private PushNotifications() {
        }
    }

    /** Where a notification's message came from. */
    public static final class NotificationSource {
        /** The live connection. */
        public static final int WMS = 1;

        private NotificationSource() {
        }
    }

    public static final class Conversations {
        public static final String TABLE = "SIQ_CONVERSATIONS";
        /**
         * The URI for every conversation row; CONVID tells them apart.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/conversations");

        private Conversations() {
        }
    }
}
