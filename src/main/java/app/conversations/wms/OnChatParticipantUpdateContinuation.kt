/*
 * Maps the event's table to a message entity, stores it, hands the converted message and the
 * stored chat to the handler's participant update, then refreshes the chat's notification as an
 * info row.
 */
package app.conversations.wms

import app.mappers.MessageMapper
import com.zoho.livechat.android.utils.LiveChatUtil
import mappers.toMessage
import java.util.Hashtable

/** The participants of a chat changed: the attender is updated and the info row stored. */
internal class OnChatParticipantUpdateContinuation(
    private val data: Hashtable<String, Any?>?,
    private val handler: WmsConversationsEventsHandler,
) {
    suspend operator fun invoke() {
        val table = data ?: return
        val entity = MessageMapper.toMessageEntity(table)
        // Without the application nothing is stored or updated, although the table was already
        // mapped; a null table likewise ends the call.
        val application = handler.application ?: return
        handler.messagesDataSource.insertMessage(entity)
        handler.handleUpdateChatParticipant(entity.chatId, entity.toMessage(application, handler.gson), LiveChatUtil.getChat(entity.chatId))
        handler.processChatNotification(entity.chatId, entity, isInfo = true)
    }
}
