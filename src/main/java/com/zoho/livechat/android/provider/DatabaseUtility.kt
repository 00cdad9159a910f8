/*
 * Defines the library's SQLite schema for conversations, messages and pushed notifications, and
 * opens it against the running Application. It also maps conversation rows to and from
 * SalesIQChat. Conversation and notification writes go through the content resolver to the
 * provider's URIs, so observers of those URIs hear of them, while reads and raw queries use the
 * database directly. The database can only be opened after the provider has stored the Application
 * in its onCreate, because each open looks it up there.
 */
package com.zoho.livechat.android.provider

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.zoho.livechat.android.models.SalesIQChat

/**
 * The library's SQLite database: the messages and the conversations.
 */
object DatabaseUtility {

    /**
     * Name of the messages table. It has no content URI, so the provider rejects it, and callers
     * reach it through the database itself.
     */
    const val MESSAGES = "SIQ_MESSAGES"

    /**
     * Opens livechat.db at version 1; onCreate runs once, when the file is first created.
     */
    private class Helper(val context: Context) : SQLiteOpenHelper(context, "livechat.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // CONVID is unique: syncConversation relies on it to find a chat's single row, and
            // getChat by CONVID finds at most one.
            db.execSQL(
                "CREATE TABLE ${SalesIQContract.Conversations.TABLE} (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "CONVID TEXT UNIQUE, CHATID TEXT, RCHATID TEXT, VISITORID TEXT, VISITID TEXT, DEPTID TEXT, DEPTNAME TEXT, " +
                    "STATUS INTEGER, ATTENDER TEXT, ATTENDER_EMAIL TEXT, ATTENDER_ID TEXT, ATTENDER_IMGKEY TEXT, " +
                    "IS_BOT_ATTENDER INTEGER DEFAULT 0, UNREAD_COUNT INTEGER DEFAULT 0, LMTIME INTEGER DEFAULT 0, " +
                    "LAST_ACTIVE_TIME INTEGER DEFAULT 0, QUEUE_POSITION INTEGER, AVG_RESPONSE_TIME INTEGER, " +
                    "CHAT_END_TIME INTEGER DEFAULT 0, SYNC_TIME INTEGER, ERROR_CODE INTEGER, WAITING_TIMER_START_TIME INTEGER, " +
                    "FORM_FIELD TEXT)",
            )
            // A message saved again with the same chat id and message id replaces its row rather
            // than adding a second one.
            db.execSQL(
                "CREATE TABLE $MESSAGES (MSGID TEXT, CHATID TEXT, ACKKEY TEXT, CONVID TEXT, TYPE TEXT, STATUS INTEGER, " +
                    "USERID TEXT, VISITORID TEXT, IS_READ INTEGER, SERVER_TIME INTEGER, NOT_SYNCED INTEGER, DATA TEXT, " +
                    "UNIQUE (CHATID, MSGID) ON CONFLICT REPLACE)",
            )
            db.execSQL(
                "CREATE TABLE ${SalesIQContract.PushNotifications.TABLE} (_id INTEGER PRIMARY KEY AUTOINCREMENT, CHATID TEXT, " +
                    "SENDER TEXT, DNAME TEXT, TYPE INTEGER, TITLE TEXT, IMAGE TEXT, MESSAGE TEXT, ACKKEY TEXT, DATA TEXT, TIME INTEGER)",
            )
        }

        /**
         * Nothing runs on a version change, so a change to onCreate reaches only newly created
         * database files.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    private var helper: Helper? = null

    /** The database of the running application. */
    val database: SQLiteDatabase
        /**
         * Synchronized so that concurrent first calls build one helper, not two.
         */
        @Synchronized get() {
            val application = MobilistenInitProvider.getApplication()
            // Compares by reference identity: a helper built for another Application object is
            // replaced, so the database follows the Application the provider holds now.
            val current = helper?.takeIf { it.context === application } ?: Helper(application).also { helper = it }
            // The first call opens or creates the file, running onCreate when the file is new.
            return current.writableDatabase
        }

    /**
     * Runs the SQL as given, with no bound arguments; the caller must close the returned cursor.
     */
    @JvmStatic
    fun executeRawQuery(query: String): Cursor = database.rawQuery(query, null)

    /** Writes the chat into its conversation row, adding the row when there is none. */
    fun syncConversation(chat: SalesIQChat) {
        // Only these columns are written. On update the other columns keep their values, and on
        // insert they take their defaults or NULL.
        val values = ContentValues().apply {
            put("CONVID", chat.convID)
            put("CHATID", chat.chid)
            put("VISITORID", chat.visitorid)
            put("VISITID", chat.visitid)
            put("DEPTID", chat.deptid)
            put("DEPTNAME", chat.departmentName)
            put("STATUS", chat.status)
            put("ATTENDER", chat.attenderName)
            put("ATTENDER_EMAIL", chat.attenderEmail)
            put("ATTENDER_ID", chat.attenderid)
            put("ATTENDER_IMGKEY", chat.attenderImgkey)
            put("IS_BOT_ATTENDER", chat.isBotAttender)
            put("UNREAD_COUNT", chat.unreadCount)
            put("LMTIME", chat.lastmsgtime)
            put("CHAT_END_TIME", chat.chatEndTime)
        }
        val resolver = MobilistenInitProvider.getApplication().contentResolver
        // Updates by CONVID first. Zero rows changed means the chat has no row yet, so it is
        // inserted: the first sync of a chat inserts, and later syncs update.
        if (resolver.update(SalesIQContract.Conversations.CONTENT_URI, values, "CONVID=?", arrayOf(chat.convID)) == 0) {
            resolver.insert(SalesIQContract.Conversations.CONTENT_URI, values)
        }
    }

    /** Records the notification shown of a pushed message. */
    fun insertPushNotification(
        resolver: ContentResolver,
        chatId: String,
        sender: String?,
        displayName: String?,
        type: Int,
        title: String?,
        image: String?,
        message: String?,
        acknowledgementKey: String?,
        data: String?,
        time: Long,
    ) {
        resolver.insert(
            SalesIQContract.PushNotifications.CONTENT_URI,
            ContentValues().apply {
                put("CHATID", chatId)
                put("SENDER", sender)
                put("DNAME", displayName)
                put("TYPE", type)
                put("TITLE", title)
                put("IMAGE", image)
                put("MESSAGE", message)
                put("ACKKEY", acknowledgementKey)
                put("DATA", data)
                put("TIME", time)
            },
        )
    }

    /** The chat of the cursor's current conversation row. */
    fun toChat(cursor: Cursor): SalesIQChat {
        // getColumnIndexOrThrow throws if the cursor lacks a column, so the cursor must carry
        // every column read here, as a null projection does.
        fun text(column: String) = cursor.getString(cursor.getColumnIndexOrThrow(column))
        fun number(column: String) = cursor.getLong(cursor.getColumnIndexOrThrow(column))
        return SalesIQChat(text("CONVID"), text("CHATID"), number("STATUS").toInt()).apply {
            visitorid = text("VISITORID")
            visitid = text("VISITID")
            deptid = text("DEPTID")
            departmentName = text("DEPTNAME")
            attenderName = text("ATTENDER")
            attenderEmail = text("ATTENDER_EMAIL")
            attenderid = text("ATTENDER_ID")
            attenderImgkey = text("ATTENDER_IMGKEY")
            isBotAttender = number("IS_BOT_ATTENDER") == 1L
            unreadCount = number("UNREAD_COUNT").toInt()
            lastmsgtime = number("LMTIME")
            chatEndTime = number("CHAT_END_TIME")
        }
    }

    /** The chat whose column holds the value, or null. */
    @JvmStatic
    fun getChat(column: String, value: String?): SalesIQChat? {
        // A null value returns null without querying.
        if (value == null) {
            return null
        }
        // The column name goes into the SQL as text while the value is bound. use closes the
        // cursor, and only the first matching row is read.
        database.query(SalesIQContract.Conversations.TABLE, null, "$column=?", arrayOf(value), null, null, null).use {
            return if (it.moveToFirst()) toChat(it) else null
        }
    }
}
