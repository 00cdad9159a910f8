package app.conversations.wms

import kotlinx.coroutines.delay

/**
 * A chat that reopens parks its info row: the text message that comes with the reopen replaces
 * it. If none came within a second, the row is stored as it is.
 */
internal class InfoMessageDelayCoroutine(private val handler: WmsConversationsEventsHandler) {
    suspend operator fun invoke() {
        delay(1000)
        handler.pendingEntity?.let {
            // Cleared before the insert, so this row is stored only once.
            handler.pendingEntity = null
            handler.messagesDataSource.insertMessage(it)
            handler.processChatNotification(it.chatId, it, isInfo = true)
        }
    }
}
