package pa

import domain.ConversationRepository

/** Resets the stored activity time of a chat. */
class TimeStore(private val repository: ConversationRepository) {
    /**
     * Resetting writes zero as the last-seen time rather than removing the chat's entry.
     */
    fun reset(chatId: String) = repository.updateLastSeen(chatId, 0L)
}
