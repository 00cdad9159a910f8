package com.zoho.livechat.android;

import android.database.Cursor;

import com.zoho.livechat.android.listeners.DepartmentListener;
import com.zoho.livechat.android.provider.DatabaseUtility;
import com.zoho.livechat.android.provider.MobilistenInitProvider;

import app.visitor.DepartmentPresenceFetcher;
import preferences.SettingsStore;

import androidx.annotation.Nullable;

import com.zoho.livechat.android.listeners.CustomActionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The library's entry points for the host app.
 */
public class ZohoLiveChat {

    /**
     * Created when the class loads; there is one per process.
     */
    private static final ApplicationManager applicationManager = new ApplicationManager();

    /** The host app's request for the departments and whether each has an operator online. */
    public static void fetchDepartments(DepartmentListener listener) {
        // The app id is null until registration has stored it.
        String appId = SettingsStore.getInstance(MobilistenInitProvider.getApplication()).getAppId();
        new DepartmentPresenceFetcher(appId, listener).start();
    }

    /** Follows the host app's activities from the library's start on. */
    public static ApplicationManager getApplicationManager() {
        return applicationManager;
    }

    /** The unread messages of the stored chats. */
    public static final class UnreadMessages {
        private UnreadMessages() {
        }

        public static int getCount() {
            // SUM always yields one row, which is NULL when there are no conversations. The cursor
            // is closed on every path.
            try (Cursor cursor = DatabaseUtility.executeRawQuery("SELECT SUM(UNREAD_COUNT) FROM SIQ_CONVERSATIONS")) {
                return cursor.moveToFirst() ? cursor.getInt(0) : 0;
            }
        }
    }

    /**
     * The client actions the app registered, and its handler of them. A display card shows a
     * client-action button only when its action name is registered; a tap goes to the handler.
     */
    public static class ChatConfig {

        /**
         * The fields are volatile, so a value set on one thread is seen by readers on other
         * threads; the list is replaced, never changed.
         */
        private static volatile List<String> clientActions = Collections.emptyList();
        private static volatile CustomActionHandler actionHandler;

        /** The names of the registered client actions (never null). */
        public static List<String> getClientActions() {
            return clientActions;
        }

        /** The app's handler of the client actions; null when none is set. */
        @Nullable
        public static CustomActionHandler getActionHandler() {
            return actionHandler;
        }

        /** Registers the app's client actions by name, replacing those registered before; null clears them. */
        public static void setClientActions(@Nullable List<String> names) {
            // The list is copied and made unmodifiable, so later changes to the caller's list have
            // no effect.
            clientActions = names == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(names));
        }

        public static void setActionHandler(@Nullable CustomActionHandler handler) {
            actionHandler = handler;
        }
    }
}
