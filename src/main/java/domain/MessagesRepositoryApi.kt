/*
 * Declares the message operations as a contract for storing, changing, sending and syncing chat
 * messages, and every method returns a SalesIQResult. Most calls suspend and need a coroutine.
 * setTransferProgress, getMessageProgressFlow and getMessagesFlow do not suspend, so they can be
 * called from plain code.
 */
package domain

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData
import kotlinx.coroutines.flow.Flow
import result.SalesIQResult
import java.io.File

/**
 * The chat messages: stored on the device and exchanged with the server.
 */
interface MessagesRepositoryApi {
    suspend fun addMessages(messages: List<Message>, isDelayed: Boolean?): SalesIQResult<Unit>

    suspend fun deleteMessage(chatId: String, messageId: String): SalesIQResult<Unit>

    suspend fun deleteMessages(chatId: String, searchString: String?): SalesIQResult<Unit>

    suspend fun clearChatMessages(chatId: String): SalesIQResult<Unit>

    suspend fun updateMessageStatus(chatId: String, messageType: Message.MessageType, status: Message.Status): SalesIQResult<Unit>

    suspend fun deleteFeedbackCardsIfExpired(chatId: String?, isSkipClicked: Boolean): SalesIQResult<Unit>

    suspend fun clearAllMessages(): SalesIQResult<Unit>

    /**
     * A successful result may still hold null, since the Message type is nullable; all three
     * arguments may be null as well.
     */
    suspend fun getMessage(chatId: String?, messageId: String?, order: Message.Order?): SalesIQResult<Message?>

    suspend fun getMessagesList(chatId: String?, messageId: String?): SalesIQResult<List<Message>>

    suspend fun updateMessageSyncStatus(chatId: String, messageId: String, status: Message.Status): SalesIQResult<Unit>

    suspend fun updateMessageText(chatId: String, messageId: String, newText: String?): SalesIQResult<Unit>

    suspend fun updateMessageState(chatId: String?, messageId: String?, value: Boolean?): SalesIQResult<Unit>

    suspend fun updateMessageExtras(chatId: String, messageId: String, extras: Message.Extras?): SalesIQResult<Unit>

    /**
     * Success may carry null, so a caller has to handle a missing id as well as a failed result.
     */
    suspend fun getTempChatIdOrNull(visitorId: String?): SalesIQResult<String?>

    suspend fun updateRespondedMessage(chatId: String, messageId: String, respondedMessage: Message.RespondedMessage): SalesIQResult<Unit>

    suspend fun retrySendingMessage(chatId: String, messageId: String): SalesIQResult<Boolean>

    suspend fun isMessageExists(messageId: String?, messageType: Message.MessageType?): SalesIQResult<Boolean>

    suspend fun saveMessage(message: Message, setNotSynced: Boolean): SalesIQResult<Unit>

    /**
     * Success carries a predicate over a Boolean and a String rather than a plain value, and the
     * caller applies it itself.
     */
    suspend fun getFeedbackFilterResult(): SalesIQResult<(Boolean, String) -> Boolean>

    suspend fun removeMessagesOfType(chatId: String, messageType: Message.MessageType): SalesIQResult<Unit>

    suspend fun removeInlineFormButton(chatId: String?): SalesIQResult<Unit>

    suspend fun readMessage(chatId: String?, messageId: String?): SalesIQResult<Unit>

    /**
     * As with getMessage, a successful result may hold null, and all three arguments are nullable.
     */
    suspend fun getLastMessage(acknowledgementKey: String?, chatId: String?, isOptimisedResult: Boolean?): SalesIQResult<Message?>

    suspend fun getLastMessagesList(): SalesIQResult<List<Message>>

    /**
     * The ids, text type and retry flag must be given; the text, attachment, extras,
     * respondedMessage, files and acknowledgement key may each be null.
     */
    suspend fun sendMessage(acknowledgementKey: String?, chatId: String, conversationId: String, messageId: String, messageText: String?, messageType: Message.MessageType, attachment: Message.Attachment?, extras: Message.Extras?, respondedMessage: Message.RespondedMessage?, files: List<File>?, isRetriedMessage: Boolean): SalesIQResult<Unit>

    /**
     * The key, ids and time window may all be null, while the three flags must be given; success
     * carries a MessageSyncData.
     */
    suspend fun syncMessages(acknowledgementKey: String?, conversationId: String?, chatId: String?, visitorId: String?, startTime: Long?, endTime: Long?, isSyncingAll: Boolean, isPrevious: Boolean, isIncludeMediaMessages: Boolean): SalesIQResult<MessageSyncData>

    /**
     * A null progress is accepted, and the call does not suspend.
     */
    fun setTransferProgress(chatId: String, messageId: String, progress: Int?): SalesIQResult<Unit>

    fun getMessageProgressFlow(chatId: String): SalesIQResult<Flow<List<MessageProgress>>>

    suspend fun getAllMessagesFlow(): SalesIQResult<Flow<List<Message>>>

    /**
     * Unlike getAllMessagesFlow and getMessagesFlowByType, getting this Flow does not suspend;
     * values arrive only as the caller collects it.
     */
    fun getMessagesFlow(acknowledgementKey: String?, chatId: String): SalesIQResult<Flow<List<Message>>>

    suspend fun getMessagesFlowByType(acknowledgementKey: String?, chatId: String?, messageType: Message.MessageType): SalesIQResult<Flow<List<Message>>>

    suspend fun updateFeedbackMessage(message: Message): SalesIQResult<Unit>
}
