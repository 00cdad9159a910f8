package com.zoho.livechat.android.utils

/**
 * The state of the chat start: the conversation whose start is on its way, and the visitor form.
 */
object ChatHelper {
    /**
     * This is null when no chat start is on its way.
     */
    private var pendingConversation: String? = null

    @JvmStatic
    fun getPendingConversation(): String? = pendingConversation

    @JvmStatic
    fun setPendingConversation(conversationId: String?) {
        pendingConversation = conversationId
    }

    @JvmStatic
    fun clearPendingConversation() {
        pendingConversation = null
    }

    /** The visitor's form state. */
    @JvmStatic
    fun getForm(): VisitorState = VisitorState
}
