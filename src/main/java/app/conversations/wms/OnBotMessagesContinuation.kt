package app.conversations.wms

import kotlinx.coroutines.coroutineScope
import java.util.Hashtable

/**
 * Shows bot messages one after another, each after its typing delay, then calls back. A newer
 * batch cancels this one (BotMessagesCancelCoroutine stores what is left).
 */
internal class OnBotMessagesContinuation(
    private val messageTables: List<Hashtable<String, Any?>>,
    private val conversationCount: Boolean,
    private val callBack: (() -> Unit)?,
    private val chatId: String?,
    private val chatEventType: String?,
    private val handler: WmsConversationsEventsHandler,
    private val isCompleted: Boolean,
    private val isMuted: Boolean,
) {
    suspend operator fun invoke() {
        messageTables.forEach { table ->
            coroutineScope { onBotMessage(table, table["msguid"]?.toString(), handler) }
            handler.job?.join()
        }
        // Reached only after the last message; a cancelled batch never calls back here.
        callBack?.invoke()
    }
}
