/*
 * Reads and writes single columns of the conversations table for one chat at a time. Each write
 * goes through the private update helper, which fills a ContentValues and sends it to the content
 * provider with a one-column equality filter. Reads go through read, which queries the database
 * directly. Both wrap any exception with runCatching and ResultWrapper, so a failure comes back as
 * a result instead of being thrown.
 */
package com.zoho.livechat.android.modules.conversations.data.local

import android.content.ContentResolver
import android.content.ContentValues
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.DatabaseUtility
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.provider.SalesIQContract
import result.SalesIQResult
import salesiq.result.ResultWrapper

/**
 * The conversations table, written through the content provider so that observers hear of it.
 */
class ConversationsLocalDataSource {

    fun getChat(chatId: String?): SalesIQChat? = DatabaseUtility.getChat("CHATID", chatId)

    /**
     * A null status is put as a null value, so the column is written as NULL instead of being left
     * alone.
     */
    fun updateConversationStatus(chatId: String?, status: Int?): SalesIQResult<Unit> =
        update("CHATID", chatId) { put("STATUS", status) }

    fun clearUnreadCount(chatId: String): SalesIQResult<Unit> = update("CHATID", chatId) { put("UNREAD_COUNT", 0) }

    /** The chat's last active time, 0 when unknown. */
    fun getTime(chatId: String): SalesIQResult<Long> = read("LAST_ACTIVE_TIME", chatId).map { it ?: 0L }

    fun updateLastSeen(chatId: String, messageTime: Long): SalesIQResult<Unit> =
        update("CHATID", chatId) { put("LAST_ACTIVE_TIME", messageTime) }

    fun getSyncTime(chatId: String?): SalesIQResult<Long?> = read("SYNC_TIME", chatId)

    fun updateSyncTime(chatId: String?, time: Long?): SalesIQResult<Unit> = update("CHATID", chatId) { put("SYNC_TIME", time) }

    /** The visitor's answer to the chat form's field. */
    fun updateFormField(contentResolver: ContentResolver, chatId: String, value: String?): SalesIQResult<Unit> = ResultWrapper.fromResult(runCatching {
        // Uses the caller's ContentResolver, unlike the other writes, which take the
        // application's, with the same CHATID filter.
        contentResolver.update(SalesIQContract.Conversations.CONTENT_URI, ContentValues().apply { put("FORM_FIELD", value) }, "CHATID=?", arrayOf(chatId))
        Unit
    })

    /** The error code of the last failed call on a server conversation. */
    fun updateErrorCode(conversationId: String?, errorCode: Int): SalesIQResult<Unit> =
        update("VISITORID", conversationId) { put("ERROR_CODE", errorCode) }

    /**
     * Both values are put even when null, so a null position or time clears that column.
     */
    fun updateQueuePosition(chatId: String, position: Long?, averageResponseTime: Long?): SalesIQResult<Unit> =
        update("CHATID", chatId) {
            put("QUEUE_POSITION", position)
            put("AVG_RESPONSE_TIME", averageResponseTime)
        }

    /**
     * The chat's last message time, and each other value that is given: the attender, the unread
     * count, the queue. The last message itself stays in the messages table.
     */
    fun updateConversation(
        chatId: String,
        lastMessageTime: Long,
        isBotAttender: Boolean? = null,
        unreadCount: Int? = null,
        attenderName: String? = null,
        attenderEmail: String? = null,
        attenderId: String? = null,
        attenderImageKey: String? = null,
        lastMessage: Message? = null,
        queuePosition: Long? = null,
        averageResponseTime: Long? = null,
    ): SalesIQResult<Unit> = update("CHATID", chatId) {
        // Written on every call. Each optional value below is put only when given, so a null
        // argument leaves its column as it is, whereas updateQueuePosition clears a column for a
        // null.
        put("LMTIME", lastMessageTime)
        isBotAttender?.let { put("IS_BOT_ATTENDER", it) }
        unreadCount?.let { put("UNREAD_COUNT", it) }
        attenderName?.let { put("ATTENDER", it) }
        attenderEmail?.let { put("ATTENDER_EMAIL", it) }
        attenderId?.let { put("ATTENDER_ID", it) }
        attenderImageKey?.let { put("ATTENDER_IMGKEY", it) }
        queuePosition?.let { put("QUEUE_POSITION", it) }
        averageResponseTime?.let { put("AVG_RESPONSE_TIME", it) }
    }

    /**
     * Returns the column of the first matching row as a Long; no row, or a NULL value, gives null,
     * which getTime turns into 0. The use block closes the cursor even when reading throws.
     */
    private fun read(column: String, chatId: String?): SalesIQResult<Long?> = ResultWrapper.fromResult(runCatching {
        DatabaseUtility.database.query(SalesIQContract.Conversations.TABLE, arrayOf(column), "CHATID=?", arrayOf(chatId), null, null, null).use {
            if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null
        }
    })

    /**
     * The row count that update returns is dropped, so a filter that matches no row still yields a
     * success result.
     */
    private fun update(column: String, value: String?, fill: ContentValues.() -> Unit): SalesIQResult<Unit> = ResultWrapper.fromResult(runCatching {
        MobilistenInitProvider.getApplication().contentResolver
            .update(SalesIQContract.Conversations.CONTENT_URI, ContentValues().apply(fill), "$column=?", arrayOf(value))
        Unit
    })
}
