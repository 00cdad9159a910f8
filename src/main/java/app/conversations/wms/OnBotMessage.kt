/*
 * Stores an incoming bot message with isTyping set, then after a delay marks it sent and notifies
 * the message handler and the active chat. The handler's shared job means a newer bot message
 * cancels the previous pending reveal before starting its own.
 */
package app.conversations.wms

import parsing.GsonHelper
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.mappers.MessageMapper
import java.util.Hashtable

internal suspend fun CoroutineScope.onBotMessage(hashtable: Hashtable<String, Any?>?, messageId: String?, wms: WmsConversationsEventsHandler) {
    // Yields null, so nothing is stored or scheduled, when either the payload or the message id is
    // null.
    var message: MessageEntity? = hashtable?.let { hash ->
        messageId?.let { msgId ->
            MessageMapper.toMessageEntity(hash, msgId)
        }
    }?.copy(isTyping = true)

    message?.let { msg ->
        with(wms) {
            messagesDataSource.insertMessage(msg)

            // The delay is in seconds: a null parse result or missing typingDelay gives 3, waited
            // as 3000 ms.
            val waitDuration = GsonHelper.fromJson(gson, msg.meta, Message.Meta::class.java)?.typingDelay ?: 3L

            job?.cancel()
            job = launch {
                delay(waitDuration * 1000)

                withContext(Dispatchers.Main.immediate) {
                    msg.status = MessageConstants.STATUS_SENT
                }

                messageHandler?.onMessagesUpdated(listOf(msg))

                withContext(Dispatchers.Main) {
                    messageHandler?.onMessageReceived(msg)

                    activeChat?.onNewActionMessageReceived(msg)
                }
            }
            // Runs when the job ends, whether it finished normally or was cancelled.
            job?.invokeOnCompletion(OnBotMessageCancellation(this@onBotMessage, wms, msg))
        }
    }
}
