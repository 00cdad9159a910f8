package pa

import domain.ConversationRepository

/** Reads when a chat was last active. */
class SyncStore(private val repository: ConversationRepository) {
    /**
     * Returns whatever the repository's getTime holds for the chat, unchanged.
     */
    fun getLastActive(chatId: String) = repository.getTime(chatId)
}
