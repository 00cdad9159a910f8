/*
 * Stores chat messages in the MESSAGES table. save writes the whole entity as JSON into DATA and
 * copies the fields that selections use into their own columns, and query selects DATA and decodes
 * it back. Writes run inside write, which turns runtime errors into a failed SalesIQResult and
 * then bumps the changes counter that every instance shares through the companion object. Each
 * flow re-runs its query whenever that counter moves. Updates read the matching rows, change them
 * as entities and save them again, so each column and its copy inside DATA change together.
 */
package local

import android.content.ContentValues
import com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.DatabaseUtility
import json.GsonProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import result.SalesIQResult

/**
 * The message rows of the database. Each row keeps the whole entity as JSON beside the columns
 * that queries use. The flows emit again whenever a row changes.
 */
class MessagesLocalDataSource {

    /**
     * setNotSynced only fills the NOT_SYNCED column; a later update or replaceMessage saves the
     * row with false.
     */
    fun insertMessage(messageEntity: MessageEntity, setNotSynced: Boolean = false): SalesIQResult<Unit> = write {
        save(messageEntity, setNotSynced)
    }

    /** The server's rows replace the stored ones, which keep where their file is on the device. */
    fun insertSyncedMessages(entities: List<MessageEntity>): SalesIQResult<Unit> = write {
        // One write covers the whole list, so flows re-query once. A server row without extras
        // takes them from the latest stored row with the same chat and message id, and stays null
        // when no such row is stored.
        entities.forEach { entity ->
            val extras = entity.extras ?: query(where("CHATID" to entity.chatId, "MSGID" to entity.messageId)).lastOrNull()?.extras
            save(entity.copy(extras = extras), false)
        }
    }

    /**
     * A null argument drops its column from the selection; with all four null every row matches,
     * and the latest by server time, then row id, comes back.
     */
    fun findMessage(acknowledgementKey: String?, chatId: String?, conversationId: String?, messageId: String?): SalesIQResult<MessageEntity?> =
        read { query(where("ACKKEY" to acknowledgementKey, "CHATID" to chatId, "CONVID" to conversationId, "MSGID" to messageId)).lastOrNull() }

    /**
     * isTop picks the earliest of the matching rows instead of the latest.
     */
    fun getMessage(chatId: String?, messageId: String?, isTop: Boolean): SalesIQResult<MessageEntity?> = read {
        val rows = query(where("CHATID" to chatId, "MSGID" to messageId))
        if (isTop) rows.firstOrNull() else rows.lastOrNull()
    }

    fun getMessagesList(chatId: String?, messageId: String?): SalesIQResult<List<MessageEntity>> =
        read { query(where("CHATID" to chatId, "MSGID" to messageId)) }

    /**
     * Sorts newest first and limits to one row, so only one row is decoded.
     */
    fun getLastMessage(chatId: String): SalesIQResult<MessageEntity?> = read { last(where("CHATID" to chatId)) }

    fun getLastMessageOptimised(chatId: String): SalesIQResult<MessageEntity?> = getLastMessage(chatId)

    fun getLastMessageByKey(acknowledgementKey: String): SalesIQResult<MessageEntity?> =
        read { last(where("ACKKEY" to acknowledgementKey)) }

    fun getLastMessageByKeyOptimised(acknowledgementKey: String): SalesIQResult<MessageEntity?> = getLastMessageByKey(acknowledgementKey)

    /** The last message of each chat. */
    fun getLastMessagesList(): SalesIQResult<List<MessageEntity>> = read {
        // SQLite's bare-column rule makes DATA come from the row with the greatest SERVER_TIME
        // within each CHATID group; only column 0 is read.
        DatabaseUtility.database.rawQuery("SELECT DATA, MAX(SERVER_TIME) FROM ${DatabaseUtility.MESSAGES} GROUP BY CHATID", null).use { cursor ->
            generateSequence { if (cursor.moveToNext()) entity(cursor.getString(0)) else null }.toList()
        }
    }

    /**
     * Filters in memory after loading the whole chat; the search is a case-sensitive substring
     * test on the entity's full JSON. Not wrapped in read, so a database error is thrown rather
     * than returned.
     */
    fun getMessagesOfTypes(chatId: String, searchString: String?, types: List<Message.MessageType>): List<MessageEntity> =
        query(where("CHATID" to chatId)).filter { row ->
            types.any { it.stringValue == row.messageType } && (searchString == null || gson.toJson(row).contains(searchString))
        }

    fun getMessagesOfVisitor(visitorId: String?): List<MessageEntity> = query(where("VISITORID" to visitorId))

    /**
     * Counts by loading and decoding the matching rows; with both arguments null the whole table
     * is counted.
     */
    fun getMessagesCount(messageId: String?, type: Message.MessageType?): SalesIQResult<Int> =
        read { query(where("MSGID" to messageId, "TYPE" to type?.stringValue)).size }

    fun hasMessage(chatId: String?, messageId: String?): SalesIQResult<Boolean> =
        read { query(where("CHATID" to chatId, "MSGID" to messageId)).isNotEmpty() }

    /** Puts the new row in the old one's place. */
    fun replaceMessage(old: MessageEntity, new: MessageEntity): SalesIQResult<Unit> = write {
        // Deleting under the old chat and message id first lets the new row take the old one's
        // place even when its ids differ.
        DatabaseUtility.database.delete(DatabaseUtility.MESSAGES, "CHATID=? AND MSGID=?", arrayOf(old.chatId, old.messageId))
        save(new, false)
    }

    /**
     * The conversation's last message time; with isDeliver the visitor's messages of the chat sent
     * until then count as delivered (Sent).
     */
    fun updateConversationTime(id: String, time: Long, isDeliver: Boolean): SalesIQResult<Unit> {
        // The conversation's time is updated first; its outcome is not part of the returned
        // result.
        ConversationsLocalDataSource().updateConversation(id, time)
        return if (isDeliver) {
            // STATUS holds enum ordinals, so Sending is matched by its ordinal as text. With time
            // 1000, Sending rows at 990 and 1000 become Sent while one at 1010 stays Sending.
            update(Where("CHATID=? AND STATUS=? AND SERVER_TIME<=?", arrayOf(id, Message.Status.Sending.ordinal.toString(), time.toString()))) {
                it.copy(status = Message.Status.Sent.ordinal)
            }
        } else {
            SalesIQResult.success(Unit)
        }
    }

    fun updateMessageStatus(chatId: String, messageId: String, status: Message.Status): SalesIQResult<Unit> =
        update(where("CHATID" to chatId, "MSGID" to messageId)) { it.copy(status = status.ordinal) }

    /** The status of a chat's messages of a type, found by the server conversation id. */
    fun updateMessageStatus(conversationId: String?, type: Message.MessageType, status: Message.Status): SalesIQResult<Unit> =
        update(where("CONVID" to conversationId, "TYPE" to type.stringValue)) { it.copy(status = status.ordinal) }

    /** The status of a chat's messages of a type, found by the acknowledgement key. */
    fun updateMessageStatusByConvId(acknowledgementKey: String?, type: Message.MessageType, status: Message.Status): SalesIQResult<Unit> =
        update(where("ACKKEY" to acknowledgementKey, "TYPE" to type.stringValue)) { it.copy(status = status.ordinal) }

    fun updateStatusByType(chatId: String, type: Message.MessageType, status: Message.Status): SalesIQResult<Unit> =
        update(where("CHATID" to chatId, "TYPE" to type.stringValue)) { it.copy(status = status.ordinal) }

    /** Replaces the text of a message. */
    fun updateMessage(chatId: String?, acknowledgementKey: String?, conversationId: String?, messageId: String?, text: String?): SalesIQResult<Unit> =
        update(where("CHATID" to chatId, "ACKKEY" to acknowledgementKey, "CONVID" to conversationId, "MSGID" to messageId)) {
            // The text is wrapped as {"text": value}, the shape toMessage reads back; a null text
            // sets the body to null.
            it.copy(message = text?.let { value -> com.google.gson.JsonObject().apply { addProperty("text", value) }.toString() })
        }

    /** The read state of a message. */
    fun updateMessageState(chatId: String?, messageId: String?, value: Boolean?): SalesIQResult<Unit> =
        update(where("CHATID" to chatId, "MSGID" to messageId)) { it.copy(isRead = value == true) }

    fun updateReadStatus(acknowledgementKey: String?, chatId: String?, messageId: String?, isRead: Boolean): SalesIQResult<Unit> =
        update(where("ACKKEY" to acknowledgementKey, "CHATID" to chatId, "MSGID" to messageId)) { it.copy(isRead = isRead) }

    fun updateExtras(chatId: String, messageId: String, extras: String?): SalesIQResult<Unit> =
        update(where("CHATID" to chatId, "MSGID" to messageId)) { it.copy(extras = extras) }

    fun updateRespondedMessage(chatId: String, messageId: String, respondedMessage: String?): SalesIQResult<Unit> =
        update(where("CHATID" to chatId, "MSGID" to messageId)) { it.copy(respondedMessage = respondedMessage) }

    /** Renames the visitor on the visitor's own messages. */
    fun updateVisitorDisplayNames(visitorId: String?, visitorWmsId: String, name: String?): SalesIQResult<Unit> =
        update(where("VISITORID" to visitorId, "USERID" to visitorWmsId)) { it.copy(displayName = name) }

    /** Gives the messages of a conversation, found by acknowledgement key or chat id, its server ids. */
    fun updateConversation(chatId: String?, acknowledgementKey: String?, conversationId: String?, newChatId: String?, wmsChatId: String?): SalesIQResult<Unit> =
        update(where("CHATID" to chatId, "ACKKEY" to acknowledgementKey)) {
            // A null new id keeps the current one; a changed chat id makes update delete the row
            // under the old chat id before saving.
            it.copy(conversationId = conversationId ?: it.conversationId, chatId = newChatId ?: it.chatId)
        }

    fun deleteMessage(chatId: String, messageId: String): SalesIQResult<Unit> = delete(where("CHATID" to chatId, "MSGID" to messageId))

    /** Deletes a chat's messages, all but the ones listed. */
    fun deleteMessages(chatId: String, exceptIds: List<String>): SalesIQResult<Unit> = write {
        // Deletes each unlisted row by its ids within one write; an empty exceptIds deletes the
        // whole chat.
        query(where("CHATID" to chatId)).filter { it.messageId !in exceptIds }.forEach {
            DatabaseUtility.database.delete(DatabaseUtility.MESSAGES, "CHATID=? AND MSGID=?", arrayOf(it.chatId, it.messageId))
        }
    }

    fun deleteMessagesOfType(chatId: String, type: Message.MessageType): SalesIQResult<Unit> =
        delete(where("CHATID" to chatId, "TYPE" to type.stringValue))

    /**
     * Unlike where, a null chatId stays in the selection, so it cannot widen the delete to every
     * chat.
     */
    fun clearChatMessages(chatId: String?): SalesIQResult<Unit> = delete(Where("CHATID=?", arrayOf(chatId)))

    /**
     * where with no pairs has a null selection, which deletes every row.
     */
    fun clearAllMessages(): SalesIQResult<Unit> = delete(where())

    /** Deletes the messages of a trigger chat that has no conversation yet. */
    fun clearTriggerMessages(): SalesIQResult<Unit> = delete(where("CHATID" to "trigger_temp_chid"))

    /** Deletes a chat's messages older than the time. */
    fun trimMessages(chatId: String?, serverTime: Long): SalesIQResult<Unit> = write {
        // The comparison is strict: a row at exactly serverTime stays.
        DatabaseUtility.database.delete(DatabaseUtility.MESSAGES, "CHATID=? AND SERVER_TIME<?", arrayOf(chatId, serverTime.toString()))
    }

    fun getMessagesFlow(acknowledgementKey: String?, chatId: String): SalesIQResult<Flow<List<MessageEntity>>> =
        read { watch { query(where("ACKKEY" to acknowledgementKey, "CHATID" to chatId)) } }

    fun getAllMessagesFlow(): SalesIQResult<Flow<List<MessageEntity>>> = read { watch { query(where()) } }

    fun getMessagesFlowByType(acknowledgementKey: String?, chatId: String?, type: Message.MessageType): SalesIQResult<Flow<List<MessageEntity>>> =
        read { watch { query(where("ACKKEY" to acknowledgementKey, "CHATID" to chatId, "TYPE" to type.stringValue)) } }

    fun getMessages(chatId: String): Flow<List<MessageEntity>> = watch { query(where("CHATID" to chatId)) }

    /**
     * ROWID is SQLite's implicit row id, so this follows rows stored after the one with
     * afterRowId, ordered by server time.
     */
    fun getMessagesAfter(chatId: String, afterRowId: Long): Flow<List<MessageEntity>> =
        watch { query(Where("CHATID=? AND ROWID>?", arrayOf(chatId, afterRowId.toString()))) }

    /** The chat's latest page of messages (the sync page size, 99). */
    fun getLastMessages(chatId: String): Flow<List<MessageEntity>> =
        watch { query(where("CHATID" to chatId), "SERVER_TIME DESC", "99").reversed() }

    /**
     * A selection with ? placeholders and the values bound to them in order; a null selection
     * matches every row.
     */
    private class Where(val selection: String?, val args: Array<String?>?)

    /** Equality on each column whose value is not null. */
    private fun where(vararg columns: Pair<String, String?>): Where {
        /**
         * Pairs with a null value are dropped: where("CHATID" to "c1", "MSGID" to null) gives
         * CHATID=? with args [c1].
         */
        val given = columns.filter { it.second != null }
        /**
         * With no value left, ifEmpty turns the empty text into a null selection, matching all
         * rows.
         */
        return Where(given.joinToString(" AND ") { it.first + "=?" }.ifEmpty { null }, given.map { it.second }.toTypedArray())
    }

    /**
     * Oldest first by server time, ties in insertion order by ROWID; use closes the cursor even
     * when decoding throws.
     */
    private fun query(where: Where, order: String = "SERVER_TIME ASC, ROWID ASC", limit: String? = null): List<MessageEntity> =
        DatabaseUtility.database.query(DatabaseUtility.MESSAGES, arrayOf("DATA"), where.selection, where.args, null, null, order, limit).use { cursor ->
            generateSequence { if (cursor.moveToNext()) entity(cursor.getString(0)) else null }.toList()
        }

    private fun last(where: Where): MessageEntity? = query(where, "SERVER_TIME DESC, ROWID DESC", "1").firstOrNull()

    /**
     * Each column copies an entity field that selections filter or sort on, while DATA holds the
     * full entity that reads decode.
     */
    private fun save(entity: MessageEntity, notSynced: Boolean) {
        val values = ContentValues().apply {
            put("MSGID", entity.messageId)
            put("CHATID", entity.chatId)
            put("ACKKEY", entity.acknowledgementKey)
            put("CONVID", entity.conversationId)
            put("TYPE", entity.messageType)
            put("STATUS", entity.status)
            put("USERID", entity.userId)
            put("VISITORID", entity.visitorId)
            put("IS_READ", entity.isRead)
            put("SERVER_TIME", entity.time.serverTime)
            put("NOT_SYNCED", notSynced)
            put("DATA", gson.toJson(entity))
        }
        DatabaseUtility.database.insert(DatabaseUtility.MESSAGES, null, values)
    }

    private fun update(where: Where, change: (MessageEntity) -> MessageEntity): SalesIQResult<Unit> = write {
        query(where).forEach { old ->
            val new = change(old)
            // A row that keeps its chat id is saved without a prior delete; a new chat id removes
            // the row under the old ids first.
            if (new.chatId != old.chatId) {
                DatabaseUtility.database.delete(DatabaseUtility.MESSAGES, "CHATID=? AND MSGID=?", arrayOf(old.chatId, old.messageId))
            }
            save(new, false)
        }
    }

    /**
     * The selection and arguments go straight to SQL, so a Where with a null selection empties the
     * table.
     */
    private fun delete(where: Where): SalesIQResult<Unit> = write {
        DatabaseUtility.database.delete(DatabaseUtility.MESSAGES, where.selection, where.args)
    }

    private fun entity(json: String): MessageEntity = gson.fromJson(json, MessageEntity::class.java)

    /**
     * changes is a StateFlow, so a collector gets one result at once and another after writes,
     * though a burst of writes may be conflated into fewer re-queries; flowOn runs the queries on
     * the IO dispatcher.
     */
    private fun <T> watch(block: () -> T): Flow<T> = changes.map { block() }.flowOn(Dispatchers.IO)

    /**
     * Only RuntimeExceptions become failures; SQLite and Gson errors are runtime exceptions, so
     * they come back as failure instead of being thrown.
     */
    private inline fun <T> read(block: () -> T): SalesIQResult<T> = try {
        SalesIQResult.success(block())
    } catch (e: RuntimeException) {
        SalesIQResult.failure(e)
    }

    /**
     * The counter moves after the block whether it succeeded or failed, so flows re-query either
     * way.
     */
    private inline fun write(block: () -> Unit): SalesIQResult<Unit> = read(block).also { changes.update { it + 1 } }

    companion object {
        private val gson get() = GsonProvider.getGson()

        /** Counts the writes; the flows query again on each. */
        private val changes = MutableStateFlow(0L)
    }
}
