/*
 * Converts messages between stored rows, whose body, attachment, extras, meta and respondedMessage
 * are JSON strings, the domain Message, and server responses. toMessage decodes each string with
 * GsonHelper and turns the type string and status ordinal back into enums, while toMessageEntity
 * encodes them again, wrapping the text as {"text": ...}. toEntities builds the rows for one chat
 * from a page of server messages.
 */
package mappers

import android.app.Application
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.data.remote.responses.MessageResponse
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import infomessages.InfoMessages
import parsing.GsonHelper

/**
 * Types whose text also fills comment, the caption shown with the file.
 */
private val mediaTypes = listOf(Message.MessageType.Image, Message.MessageType.Video, Message.MessageType.Audio, Message.MessageType.File)

/**
 * A row as a message. feedBackFilter tells whether a chat's feedback card has expired.
 */
fun MessageEntity.toMessage(
    application: Application,
    gson: Gson,
    feedBackFilter: ((Boolean, String) -> Boolean)? = null,
): Message {
    val type = Message.MessageType.from(messageType)
    // One decoded body feeds message, comment, infoMessage and the info text id below.
    val body = GsonHelper.fromJson(gson, message, MessageResponse.Message::class.java)
    var attachment = GsonHelper.fromJson(gson, attachment, Message.Attachment::class.java)
    // Only a feedback card that has a rating or has expired carries an attachment.
    if (type == Message.MessageType.Feedback && feedBackFilter != null && feedBackFilter(false, chatId)) {
        // A missing attachment is created so the expired flag can be set; feedBackFilter is asked
        // with false and the chat id.
        attachment = (attachment ?: Message.Attachment()).copy(isFeedbackCardExpired = true)
    }
    // status must be a valid Message.Status ordinal, as toMessageEntity and toEntities write it;
    // an out-of-range value throws. Null isBot and isTyping become false.
    return Message(
        acknowledgementKey = acknowledgementKey,
        conversationId = conversationId,
        chatId = chatId,
        id = messageId,
        messageType = type,
        status = Message.Status.values()[status],
        message = body?.text,
        // A file sent without a caption carries an empty text.
        comment = if (type in mediaTypes) body?.text?.ifEmpty { null } else null,
        sender = sender,
        displayName = displayName,
        attachment = attachment,
        extras = GsonHelper.fromJson(gson, extras, Message.Extras::class.java),
        meta = GsonHelper.fromJson(gson, meta, Message.Meta::class.java),
        respondedMessage = GsonHelper.fromJson(gson, respondedMessage, Message.RespondedMessage::class.java),
        infoMessage = if (type == Message.MessageType.InfoMessage) Message.InfoMessage(body?.mode, body?.operationUser) else null,
        isRead = isRead,
        isBot = isBot == true,
        isTyping = isTyping == true,
        serverTime = time.serverTime,
        clientTime = time.clientTime,
        messageStringResourceId = InfoMessages.getStringResourceId(body?.action, body?.operationUser?.name),
    )
}

/** Rows as messages; the last of them is marked as the chat's last message. */
fun List<MessageEntity>.toMessages(
    application: Application,
    gson: Gson,
    feedBackFilter: ((Boolean, String) -> Boolean)? = null,
): List<Message> = mapIndexed { index, entity ->
    entity.toMessage(application, gson, feedBackFilter).let { if (index == lastIndex) it.copy(isLastMessage = true) else it }
}

/**
 * message falls back to comment, so a caption without text is stored as the text and comes back
 * from toMessage as both message and comment. Both message ids take id, a null isRead is stored as
 * false, and visitorId is not passed.
 */
fun Message.toMessageEntity(gson: Gson): MessageEntity = MessageEntity(
    acknowledgementKey = acknowledgementKey,
    conversationId = conversationId,
    chatId = chatId,
    userId = sender,
    messageType = messageType.stringValue,
    status = status.ordinal,
    messageId = id,
    clientMessageId = id,
    message = (message ?: comment)?.let { JsonObject().apply { addProperty("text", it) }.toString() },
    attachment = attachment?.let { gson.toJson(it) },
    extras = extras?.let { gson.toJson(it) },
    respondedMessage = respondedMessage?.let { gson.toJson(it) },
    meta = meta?.let { gson.toJson(it) },
    displayName = displayName,
    isRead = isRead == true,
    sender = sender,
    isBot = isBot,
    isTyping = isTyping,
    time = MessageEntity.Time(serverTime, clientTime),
)

fun List<Message>.toMessageEntities(gson: Gson): List<MessageEntity> = map { it.toMessageEntity(gson) }

/** Server messages as rows of the chat; the visitor's own ones count as read. */
fun List<MessageResponse>.toEntities(
    application: Application,
    acknowledgementKey: String?,
    conversationId: String?,
    chatId: String?,
    visitorId: String?,
    visitorWmsId: String?,
    gson: Gson,
): List<MessageEntity> = map {
    // chatId must not be null, or the !! throws. Each row is Sent with client time equal to server
    // time, and a missing type becomes Text. isRead compares the sender id with visitorWmsId, so
    // when both are null the message counts as read.
    MessageEntity(
        acknowledgementKey = acknowledgementKey,
        conversationId = conversationId,
        chatId = chatId!!,
        userId = it.sender?.id,
        visitorId = visitorId,
        messageType = it.type ?: Message.MessageType.Text.stringValue,
        status = Message.Status.Sent.ordinal,
        messageId = it.id,
        clientMessageId = it.id,
        message = it.message?.let { body -> gson.toJson(body) },
        attachment = it.attachment?.let { attachment -> gson.toJson(attachment) },
        meta = it.meta?.let { meta -> gson.toJson(meta) },
        displayName = it.sender?.name,
        isRead = it.sender?.id == visitorWmsId,
        sender = it.sender?.id,
        time = MessageEntity.Time(it.serverTime, it.serverTime),
    )
}
