package app.conversations.wms

import app.mappers.MessageMapper
import kotlinx.coroutines.CancellationException
import java.util.Hashtable

/**
 * Runs when a batch of bot messages ends. If a newer batch cut it short, the messages it had not
 * shown yet are stored at once, without typing, so none is lost, and the caller hears of it.
 */
internal class BotMessagesCancelCoroutine(
    private val throwable: Throwable?,
    private val chatId: String?,
    private val handler: WmsConversationsEventsHandler,
    private val messageTables: List<Hashtable<String, Any?>>,
    private val chatEventType: String?,
    private val conversationCount: Boolean,
    private val callBack: (() -> Unit)?,
    private val isCompleted: Boolean,
) {
    suspend operator fun invoke() {
        // A batch that ended normally, or failed in another way, stores nothing here.
        if (throwable !is CancellationException) {
            return
        }
        messageTables.forEach { table ->
            val entity = MessageMapper.toMessageEntity(table, chid = chatId)
            // Messages already stored, those shown before the cut, are not inserted again; a
            // lookup whose data isn't true counts as absent.
            if (handler.messagesDataSource.hasMessage(entity.chatId, entity.messageId).data != true) {
                handler.messagesDataSource.insertMessage(entity)
            }
        }
        handler.processChatNotification(chatId)
        callBack?.invoke()
    }
}
