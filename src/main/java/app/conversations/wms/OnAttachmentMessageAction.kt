package app.conversations.wms

import app.mappers.MessageMapper
import java.util.Hashtable

/** A stored message changed on the server (e.g. its attachment): the row is replaced. */
internal class OnAttachmentMessageAction(
    private val data: Hashtable<String, Any?>,
    private val handler: WmsConversationsEventsHandler,
) {
    suspend operator fun invoke() {
        val entity = MessageMapper.toMessageEntity(data)
        // Stored before the notification, so the notification reads the changed message.
        handler.messagesDataSource.insertMessage(entity)
        handler.processChatNotification(entity.chatId, entity)
    }
}
