/*
 * Created by Android when the app process starts, it stores the Application for the rest of the
 * library, registers the library's activity callbacks and refreshes the app status. It then serves
 * the conversations and notifications tables over the database that DatabaseUtility opens. Each of
 * the two content URIs maps to its own table, and observers of a URI are told whenever rows change
 * through it.
 */
package com.zoho.livechat.android.provider;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.zoho.livechat.android.AppStatus;
import com.zoho.livechat.android.ZohoLiveChat;

/**
 * Declared in the manifest, so Android creates it when the app process starts: it keeps the
 * Application for the rest of the library, starts it against the chat server, and serves the
 * conversations and notifications tables at the {@link SalesIQContract} URIs.
 */
public class MobilistenInitProvider extends ContentProvider {

    /**
     * Null until onCreate runs; DatabaseUtility's database needs it to be set.
     */
    private static Application application;

    public static Application getApplication() {
        return application;
    }

    @Override
    public boolean onCreate() {
        application = (Application) getContext().getApplicationContext();
        application.registerActivityLifecycleCallbacks(ZohoLiveChat.getApplicationManager());
        AppStatus.refresh();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = DatabaseUtility.INSTANCE.getDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        // Observers of this cursor hear of later notifyChange calls on the same URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Each insert notifies as one changed row; the returned URI ends in the row id that insert
        // gave back.
        long id = DatabaseUtility.INSTANCE.getDatabase().insert(table(uri), null, values);
        notifyChange(uri, 1);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return notifyChange(uri, DatabaseUtility.INSTANCE.getDatabase().delete(table(uri), selection, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return notifyChange(uri, DatabaseUtility.INSTANCE.getDatabase().update(table(uri), values, selection, selectionArgs));
    }

    /**
     * Matches whole URIs exactly, so a URI with an appended row id throws.
     */
    private static String table(Uri uri) {
        if (SalesIQContract.Conversations.CONTENT_URI.equals(uri)) {
            return SalesIQContract.Conversations.TABLE;
        }
        if (SalesIQContract.PushNotifications.CONTENT_URI.equals(uri)) {
            return SalesIQContract.PushNotifications.TABLE;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private int notifyChange(Uri uri, int count) {
        // A delete or update that changed no rows notifies nobody.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
