package app.conversations.wms

import app.mappers.MessageMapper
import com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource
import com.zoho.livechat.android.ui.activities.ChatActivity
import java.util.Hashtable

/**
 * The end of a chat: the operator handed the chat's support back, so the conversation is closed
 * and its info row stored.
 */
internal class OnForwardSupportContinuation(
    private val data: Hashtable<String, Any?>,
    private val handler: WmsConversationsEventsHandler,
) {
    suspend operator fun invoke() {
        val entity = MessageMapper.toMessageEntity(data)
        handler.messagesDataSource.insertMessage(entity)
        ConversationsLocalDataSource().updateConversationStatus(entity.chatId, ChatActivity.STATUS_CLOSED)
        // Comes after both the row is stored and the chat is closed, so the notification sees the
        // closed chat and its row.
        handler.processChatNotification(entity.chatId, entity, isInfo = true)
    }
}
