/*
 * Turns a visitor's outgoing message into a stored row first and a server send second. sendMessage
 * inserts a MessageEntity whose status is Uploading or Sending. Then, if the chat has a visitorid,
 * it hands the message to MessagesRepository. A chat without one keeps only the stored row.
 */
package services

import android.app.Application
import app.messages.MessagesRepository
import com.google.gson.JsonObject
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.LiveChatUtil
import common.TimeUtils
import json.GsonProvider
import local.MessagesLocalDataSource
import preferences.SettingsStore
import result.SalesIQResult
import java.io.File

/**
 * Sends the visitor's messages: each is stored at once as sending (uploading with a file), then
 * goes to the server in the chat's conversation.
 */
class MessageSender(private val application: Application) {

    /**
     * clientMessageId is the message's own id until the server knows it.
     */
    suspend fun sendMessage(
        chatId: String,
        senderId: String,
        text: String,
        clientMessageId: String,
        displayName: String,
        messageType: Message.MessageType,
        attachment: Message.Attachment?,
        extras: Message.Extras?,
        files: List<File>? = null,
    ): SalesIQResult<Unit> {
        val gson = GsonProvider.getGson()
        // chat is null when no chat is known by chatId, and then the ids taken from it below are
        // null.
        val chat = LiveChatUtil.getChat(chatId)
        // Either an attachment or at least one file makes the message an upload. An empty files
        // list with no attachment counts as plain text.
        val hasFile = attachment != null || !files.isNullOrEmpty()
        // The row uses clientMessageId as both its message id and client id, with the text wrapped
        // in a JSON object under text.
        MessagesLocalDataSource().insertMessage(
            MessageEntity(
                acknowledgementKey = chat?.convID,
                conversationId = chat?.visitorid,
                chatId = chatId,
                userId = senderId,
                visitorId = SettingsStore.getInstance(application).getVisitorId(),
                messageType = messageType.stringValue,
                status = (if (hasFile) Message.Status.Uploading else Message.Status.Sending).ordinal,
                messageId = clientMessageId,
                clientMessageId = clientMessageId,
                message = JsonObject().apply { addProperty("text", text) }.toString(),
                attachment = attachment?.let { gson.toJson(it) },
                extras = extras?.let { gson.toJson(it) },
                displayName = displayName,
                sender = senderId,
                time = MessageEntity.Time(TimeUtils.getCurrentTime(), System.currentTimeMillis()),
            ),
            true,
        )
        // Without a chat or its visitorid, the message stays stored in its sending state and the
        // call still reports success.
        val conversationId = chat?.visitorid ?: return SalesIQResult.success(Unit)
        // Passes the chat's convID, chatId and the visitorid taken as conversationId, then the
        // message's own values and files.
        return MessagesRepository.getInstance(application).sendMessage(
            chat.convID, chatId, conversationId, clientMessageId, text, messageType, attachment, extras, null, files, true,
        )
    }
}
