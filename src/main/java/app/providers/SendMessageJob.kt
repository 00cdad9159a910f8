/*
 * Holds the fields of one message and, when run, passes them all to
 * MessagesUtil.messageSender.sendMessage in one suspending call.
 */
package app.providers

import com.zoho.livechat.android.modules.messages.domain.entities.Message

import java.io.File

class SendMessageJob(
    private val chatId: String,
    private val senderId: String,
    private val text: String,
    private val clientMessageId: String,
    private val displayName: String,
    private val messageType: Message.MessageType,
    private val attachment: Message.Attachment?,
    private val extras: Message.Extras?,
    private val file: File?
) {
    suspend fun run() {
        // A null file becomes a null files argument; otherwise the single file is wrapped in a
        // one-element list.
        MessagesUtil.messageSender.sendMessage(
            chatId,
            senderId,
            text,
            clientMessageId,
            displayName,
            messageType,
            attachment,
            extras,
            files = file?.let { listOf(it) }
        )
    }
}
