package com.zoho.livechat.android.modules.messages.data.remote.responses

import com.zoho.livechat.android.modules.messages.domain.entities.Message as DomainMessage

/**
 * A message as the server sends it.
 */
data class MessageResponse(
    val id: String,
    val type: String? = null,
    val message: Message? = null,
    val sender: DomainMessage.User? = null,
    val attachment: DomainMessage.Attachment? = null,
    val meta: DomainMessage.Meta? = null,
    val serverTime: Long,
) {
    /** The body: the text, or for an info message its action. */
    data class Message(
        val text: String?,
        val action: String? = null,
        val mode: String? = null,
        val operationUser: DomainMessage.User? = null,
    )
}
