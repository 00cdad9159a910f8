package pa

import domain.ConversationRepository

/** Forgets which conversations were joined in this session. */
class ChatCache(private val repository: ConversationRepository) {
    /**
     * Forwards to the repository, and returns whatever it returns.
     */
    fun clear() = repository.clearJoinedConversations()
}
