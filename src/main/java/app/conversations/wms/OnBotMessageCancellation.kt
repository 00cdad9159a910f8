package app.conversations.wms

import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * When a bot message's typing delay ends, or is cut short by a newer bot message, the message is
 * stored as shown.
 */
internal class OnBotMessageCancellation(
    private val scope: CoroutineScope,
    private val handler: WmsConversationsEventsHandler,
    private val message: MessageEntity,
) : (Throwable?) -> Unit {
    /**
     * Runs on either ending, normal or cancelled; cause is not looked at.
     */
    override fun invoke(cause: Throwable?) {
        // A completion handler can't suspend, so the insert runs in a new coroutine of scope.
        scope.launch {
            handler.messagesDataSource.insertMessage(message.copy(isTyping = false, status = MessageConstants.STATUS_SENT))
        }
    }
}
