package pa

import domain.ConversationRepository

/** Deletes the stored conversations the server no longer has. */
class MessageStore(private val repository: ConversationRepository) {
    /**
     * Forwards the ids unchanged to the repository, which decides what is kept.
     */
    suspend fun clearConversationsExcept(conversationIds: List<String>) = repository.clearConversationsExcept(conversationIds)
}
