package com.zoho.livechat.android.provider;

import android.net.Uri;

/**
 * The content URIs of the library's tables, served by {@link MobilistenInitProvider}.
 */
public final class SalesIQContract {

    public static final String AUTHORITY = "com.zoho.livechat.android.initprovider";

    private SalesIQContract() {
    }

    public static final class Conversations {
        public static final String TABLE = "SIQ_CONVERSATIONS";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/conversations");

        private Conversations() {
        }
    }
}
