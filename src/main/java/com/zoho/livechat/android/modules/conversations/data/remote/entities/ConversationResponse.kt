package com.zoho.livechat.android.modules.conversations.data.remote.entities

/**
 * A conversation as the server answers a start or leave-message call.
 */
data class ConversationResponse(
    val acknowledgementKey: String? = null,
    /** The server's conversation id. */
    val id: String? = null,
    val chatId: String? = null,
    val wmsChatId: String? = null,
    val referenceId: String? = null,
    val department: Department? = null,
    val startTime: Long? = null,
    val queueType: String? = null,
    val module: String? = null,
    val currentPosition: Long? = null,
    val averageResponseTime: Long? = null,
) {
    /**
     * Only the department's id is kept from the server's object.
     */
    data class Department(val id: String? = null)
}
