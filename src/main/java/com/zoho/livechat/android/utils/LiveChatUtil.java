package com.zoho.livechat.android.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.providers.MessagesUtil;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.provider.DatabaseUtility;
import com.zoho.livechat.android.provider.MobilistenInitProvider;
import com.zoho.livechat.android.provider.SalesIQContract;
import com.zoho.livechat.android.ui.activities.ChatActivity;

import java.net.HttpURLConnection;

import local.MessagesLocalDataSource;
import preferences.SettingsStore;

/**
 * The library's common helpers: logging, the host app's keys and settings, the stored chats and
 * the events told to the host app.
 */
public class LiveChatUtil {

    private static final String TAG = "LiveChat";

    /** The action of the local broadcasts that carry the library's events to the host app. */
    public static final String EVENT_ACTION = "livechat.event";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(Throwable throwable) {
        // The throwable is passed so the stack trace is logged as well.
        Log.e(TAG, throwable.toString(), throwable);
    }

    /** The host app's key, from its manifest's "livechat.app_key" meta-data. */
    public static String getAppkey() {
        return getMetaData("livechat.app_key");
    }

    /** The host app's access key, from its manifest's "livechat.access_key" meta-data. */
    public static String getAccesskey() {
        return getMetaData("livechat.access_key");
    }

    private static String getMetaData(String name) {
        Application application = MobilistenInitProvider.getApplication();
        try {
            ApplicationInfo info = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // A missing key gives null. So does a value the manifest gives as a number, since
            // Bundle.getString returns null for a value of another type.
            return metaData == null ? null : metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static SettingsStore getSettings() {
        return SettingsStore.getInstance(MobilistenInitProvider.getApplication());
    }

    public static String getVisitorName() {
        return getSettings().getVisitorName();
    }

    public static String getScreenName() {
        return getSettings().getScreenName();
    }

    /** Adds the headers every call to the server carries: the host app's keys. */
    public static HttpURLConnection getCommonHeaders(HttpURLConnection connection) {
        connection.setRequestProperty("x-appkey", getAppkey());
        connection.setRequestProperty("x-accesskey", getAccesskey());
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    public static SalesIQChat getChat(String chid) {
        return DatabaseUtility.getChat("CHATID", chid);
    }

    /** Our chat id of a chat the server names by its chat id or its live-connection chat id. */
    public static String getChatid(String id) {
        // An id that is already one of our chat ids, or null, is returned as it is. An id known
        // under neither column is also returned unchanged.
        if (id == null || getChat(id) != null) {
            return id;
        }
        SalesIQChat chat = DatabaseUtility.getChat("RCHATID", id);
        return chat != null ? chat.getChid() : id;
    }

    public static SalesIQChat getChatFromConvID(String convId) {
        return DatabaseUtility.getChat("CONVID", convId);
    }

    public static boolean isMultipleChatsDisabled() {
        return getSettings().getPreferences().getBoolean("multiple_chats_disabled", false);
    }

    public static boolean isReadReceiptEnabled() {
        return getSettings().getPreferences().getBoolean("read_receipt_enabled", false);
    }

    /** Seconds a visitor waits for an operator before the chat is missed; 0 when not set. */
    public static long getEmbedWaitingTime() {
        return getSettings().getPreferences().getLong("embed_waiting_time", 0L);
    }

    public static boolean isTriggerChatAvailable() {
        // The trigger's chat is stored under the fixed id "trigger_temp_chid" until a conversation
        // starts.
        return getChat("trigger_temp_chid") != null;
    }

    /** Deletes the chat that a trigger opened before any conversation, with its messages. */
    public static void deleteTriggerChat() {
        MobilistenInitProvider.getApplication().getContentResolver()
                .delete(SalesIQContract.Conversations.CONTENT_URI, "CHATID=?", new String[]{"trigger_temp_chid"});
        new MessagesLocalDataSource().clearTriggerMessages();
    }

    /** Whether the name is one the server makes up for an anonymous visitor ("Visitor 1234"). */
    public static boolean isAnnonVisitorbyName(String name) {
        // The whole name must match, in any case. "Visitor 12" and "visitor12" match; "Visitor
        // 12a" does not.
        return name != null && name.matches("(?i)visitor\\s*\\d+");
    }

    /** The value as text; null as "". */
    public static String getString(Object value) {
        return value == null ? "" : value.toString();
    }

    /** The value as a long; 0 when it is no number. */
    public static long getLong(Object value) {
        if (value instanceof Number) {
            // Fractions are cut off, so 2.9 gives 2. Text is trimmed, so " 12 " gives 12, while
            // "1.5" gives 0.
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(getString(value).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** The value as an int; 0 when it is no number. */
    public static int getInteger(Object value) {
        // Values beyond the int range keep only their low 32 bits.
        return (int) getLong(value);
    }

    /** Whether the visitor is answering the chat form. */
    public static boolean isFormContextStarted() {
        return getSettings().getPreferences().getBoolean("form_context_started", false);
    }

    /** The visitor began answering the chat form. */
    public static void setFormContextStarted() {
        getSettings().getPreferences().edit().putBoolean("form_context_started", true).apply();
    }

    /** The visitor has answered the chat form. */
    public static void setFormContextCompleted() {
        // Completing the form clears the same flag that starting it set.
        getSettings().getPreferences().edit().putBoolean("form_context_started", false).apply();
    }

    /** Whether the activity is still on its way, neither finishing nor destroyed. */
    public static boolean isActivityLive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Opens the chat screen: a new chat, or else the latest stored chat if there is one.
     * fromLauncher and waitForTrigger tell where the request comes from; the screen opens alike.
     */
    public static void openChat(Activity activity, boolean newChat, boolean fromLauncher, boolean waitForTrigger) {
        String chatId = null;
        if (!newChat) {
            // The latest chat is the one with the highest _id. With no stored chat, chatId stays
            // null and the screen opens as for a new chat.
            try (Cursor cursor = DatabaseUtility.executeRawQuery("SELECT CHATID FROM SIQ_CONVERSATIONS ORDER BY _id DESC LIMIT 1")) {
                if (cursor.moveToFirst()) {
                    chatId = cursor.getString(0);
                }
            }
        }
        activity.startActivity(ChatActivity.Companion.intent(activity, chatId));
    }

    /**
     * Asks the visitor to rate the chat, with a comment; the rating is stored on the chat's feedback
     * card and goes to the server.
     */
    public static void showFeedbackDialog(Context context, SalesIQChat chat) {
        String[] ratings = context.getResources().getStringArray(R.array.feedback_ratings);
        EditText comment = new EditText(context);
        comment.setId(R.id.feedback_comment);
        comment.setHint(R.string.feedback_comment_hint);
        // The rating is held in an array so the click lambda can change it. Choices are 0-based,
        // so +1 is added. 0 means none was picked, and then nothing is sent.
        int[] rating = {0};
        new AlertDialog.Builder(context)
                .setTitle(R.string.feedback_title)
                .setSingleChoiceItems(ratings, -1, (dialog, which) -> rating[0] = which + 1)
                .setView(comment)
                .setPositiveButton(R.string.X1, (dialog, which) -> {
                    String text = comment.getText().toString();
                    if (rating[0] > 0) {
                        // The rating is sent on its own thread, away from the main thread.
                        new Thread(() -> MessagesUtil.rateChat(chat.getChid(), rating[0], text)).start();
                    }
                })
                .show();
    }

    public static String getRatingResponse(Context context, int rating) {
        String[] ratings = context.getResources().getStringArray(R.array.feedback_ratings);
        // The rating is clamped to the list. With 5 ratings, 7 gives the last one and 0 gives the
        // first.
        return context.getString(R.string.rating_response, ratings[Math.max(0, Math.min(rating, ratings.length) - 1)]);
    }

    public static String getFeedbackResponse(SalesIQChat chat, Context context) {
        return context.getString(R.string.feedback_response);
    }

    public static String getThankingResponse(SalesIQChat chat, Context context) {
        return context.getString(R.string.thanking_response);
    }

    /** Tells the host app of an event of the library (a local broadcast of EVENT_ACTION). */
    public static void triggerSalesIQListener(String event, String chatId, String data) {
        Intent intent = new Intent(EVENT_ACTION);
        intent.putExtra("event", event);
        intent.putExtra("chid", chatId);
        intent.putExtra("data", data);
        LocalBroadcastManager.getInstance(MobilistenInitProvider.getApplication()).sendBroadcast(intent);
    }

    /** Tells the host app of a chat event (a local broadcast of EVENT_ACTION). */
    public static void triggerChatListener(String event, SalesIQChat chat) {
        Intent intent = new Intent(EVENT_ACTION);
        intent.putExtra("event", event);
        intent.putExtra("chid", chat.getChid());
        LocalBroadcastManager.getInstance(MobilistenInitProvider.getApplication()).sendBroadcast(intent);
    }

    /** Text from the server with its HTML entities (&amp;amp;, &amp;#39;, …) turned back into characters; null stays null. */
    public static String unescapeHtml(String text) {
        // Escaping "<" makes any tags in the text stay as plain text, so only the entities are
        // decoded.
        return text == null ? null : android.text.Html.fromHtml(text.replace("<", "&lt;"), android.text.Html.FROM_HTML_MODE_LEGACY).toString();
    }

    /** The title of the help articles screen: the server's "article_title" setting, else the app's name. */
    public static String getCustomArticleTitle() {
        Application application = MobilistenInitProvider.getApplication();
        String title = getSettings().getPreferences().getString("article_title", null);
        // An empty setting falls back to the app's name, as a missing one does.
        return title != null && !title.isEmpty() ? title : application.getString(R.string.app_name);
    }

    /** Opens the soft keyboard for the view, which should have the focus. */
    public static void showKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** Closes the soft keyboard of the view's window; a null view does nothing. */
    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** A copy of the drawable in the colour, so the shared drawable keeps its own. */
    public static Drawable changeDrawableColor(Context context, int drawableId, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId).mutate();
        // SRC_ATOP paints the colour only where the drawable has pixels, so its shape is kept.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    /** Opens a web address (or another URI) in the app that handles it. */
    public static void openUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
        // The activity is started from the application context, not an activity, so it needs a new
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            MobilistenInitProvider.getApplication().startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            log(e);
        }
    }

    /** The theme's touch ripple over the view, which keeps its own background. */
    public static void applySelectableItemBackground(View view) {
        TypedValue value = new TypedValue();
        view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        // View.setForeground exists from API 23, so older devices get no ripple.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && value.resourceId != 0) {
            view.setForeground(ContextCompat.getDrawable(view.getContext(), value.resourceId));
        }
    }

    /** A size in bytes (given as text) as the chat shows it, e.g. "1.2 MB". */
    public static String getDisplayFileSize(Context context, String sizeInBytes) {
        // Text that is no number counts as 0 bytes.
        return Formatter.formatShortFileSize(context, getLong(sizeInBytes));
    }

    /** In-app notifications show while one of the app's activities is on screen. */
    public static boolean canShowInAppNotification() {
        return ZohoLiveChat.getApplicationManager().getCurrentActivity() != null;
    }

    /** Whether a notification of the chat's message at this time was shown already. */
    public static boolean isNotificationShown(String chatId, long time) {
        try (Cursor cursor = DatabaseUtility.INSTANCE.getDatabase().query(SalesIQContract.PushNotifications.TABLE, null,
                "CHATID=? AND TIME=?", new String[]{chatId, String.valueOf(time)}, null, null, null)) {
            // Any stored row for this chat and time counts as shown.
            return cursor.getCount() > 0;
        }
    }

    /** Tells the host app the count of unread messages (a local broadcast of EVENT_ACTION). */
    public static void updateBadgeListener(int count) {
        Intent intent = new Intent(EVENT_ACTION);
        intent.putExtra("event", "UNREAD_COUNT");
        intent.putExtra("count", count);
        LocalBroadcastManager.getInstance(MobilistenInitProvider.getApplication()).sendBroadcast(intent);
    }
}
