package com.zoho.livechat.android.modules.messages.data.local.entities

/**
 * A message row. message, attachment, extras, respondedMessage and meta hold JSON.
 */
data class MessageEntity(
    val acknowledgementKey: String?,
    val conversationId: String?,
    val chatId: String,
    val userId: String? = null,
    val visitorId: String? = null,
    val messageType: String,
    var status: Int,
    val messageId: String,
    val clientMessageId: String? = null,
    val message: String? = null,
    val attachment: String? = null,
    val extras: String? = null,
    val respondedMessage: String? = null,
    val meta: String? = null,
    val displayName: String? = null,
    val isRead: Boolean = false,
    val sender: String? = null,
    val isBot: Boolean? = null,
    val isTyping: Boolean? = null,
    val time: Time,
) {
    /** clientTime and lastModifiedTime are -1 when not set. */
    data class Time(val serverTime: Long, val clientTime: Long = -1L, val lastModifiedTime: Long = -1L)
}
