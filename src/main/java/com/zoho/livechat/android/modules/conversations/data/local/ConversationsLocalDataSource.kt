package com.zoho.livechat.android.modules.conversations.data.local

import android.content.ContentResolver
import android.content.ContentValues
import com.zoho.livechat.android.models.SalesIQChat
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

    fun updateConversationStatus(chatId: String?, status: Int?): SalesIQResult<Unit> =
        update("CHATID", chatId) { put("STATUS", status) }

    /** The chat's last active time, 0 when unknown. */
    fun getTime(chatId: String): SalesIQResult<Long> = read("LAST_ACTIVE_TIME", chatId).map { it ?: 0L }

    fun updateLastSeen(chatId: String, messageTime: Long): SalesIQResult<Unit> =
        update("CHATID", chatId) { put("LAST_ACTIVE_TIME", messageTime) }

    fun getSyncTime(chatId: String?): SalesIQResult<Long?> = read("SYNC_TIME", chatId)

    fun updateSyncTime(chatId: String?, time: Long?): SalesIQResult<Unit> = update("CHATID", chatId) { put("SYNC_TIME", time) }

    /** The visitor's answer to the chat form's field. */
    fun updateFormField(contentResolver: ContentResolver, chatId: String, value: String?): SalesIQResult<Unit> = ResultWrapper.fromObject(runCatching {
        contentResolver.update(SalesIQContract.Conversations.CONTENT_URI, ContentValues().apply { put("FORM_FIELD", value) }, "CHATID=?", arrayOf(chatId))
        Unit
    })

    /** The error code of the last failed call on a server conversation. */
    fun updateErrorCode(conversationId: String?, errorCode: Int): SalesIQResult<Unit> =
        update("VISITORID", conversationId) { put("ERROR_CODE", errorCode) }

    fun updateQueuePosition(chatId: String, position: Long?, averageResponseTime: Long?): SalesIQResult<Unit> =
        update("CHATID", chatId) {
            put("QUEUE_POSITION", position)
            put("AVG_RESPONSE_TIME", averageResponseTime)
        }

    private fun read(column: String, chatId: String?): SalesIQResult<Long?> = ResultWrapper.fromObject(runCatching {
        DatabaseUtility.database.query(SalesIQContract.Conversations.TABLE, arrayOf(column), "CHATID=?", arrayOf(chatId), null, null, null).use {
            if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null
        }
    })

    private fun update(column: String, value: String?, fill: ContentValues.() -> Unit): SalesIQResult<Unit> = ResultWrapper.fromObject(runCatching {
        MobilistenInitProvider.getApplication().contentResolver
            .update(SalesIQContract.Conversations.CONTENT_URI, ContentValues().apply(fill), "$column=?", arrayOf(value))
        Unit
    })
}
