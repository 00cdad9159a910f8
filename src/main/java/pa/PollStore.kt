package pa

import domain.ConversationRepository

/** Records when a chat was last active. */
class PollStore(private val repository: ConversationRepository) {
    /**
     * The time is handed to the repository as given; TimeStore writes zero through the same call.
     */
    fun saveChatActivity(chatId: String, timeStamp: Long) = repository.updateLastSeen(chatId, timeStamp)
}
