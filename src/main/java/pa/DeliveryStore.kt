package pa

import domain.ConversationRepository

/** Joins a conversation, so its messages are delivered to this visitor. */
class DeliveryStore(private val repository: ConversationRepository) {
    /**
     * Forwards to the repository; this class does no checks of its own.
     */
    suspend fun joinConversation(chatId: String, conversationId: String) = repository.joinConversation(chatId, conversationId)
}
