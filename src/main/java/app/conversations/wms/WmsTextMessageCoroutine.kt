package app.conversations.wms

import java.util.Hashtable

/** A text message that comes with a transfer of the chat: stored like any operator message. */
internal class WmsTextMessageCoroutine(
    private val data: Hashtable<String, Any?>,
    private val handler: WmsConversationsEventsHandler,
) {
    suspend operator fun invoke() {
        // Takes the same path as an operator's message, so it is stored and notified alike.
        handler.onTextMessage(data)
    }
}
