package nb

import domain.MessagesRepositoryApi

/** The last message of every chat. */
class LastMessagesFetcher(private val repository: MessagesRepositoryApi) {
    /**
     * Forwards to the repository unchanged, with the same result and errors.
     */
    suspend fun getLastMessages() = repository.getLastMessagesList()
}
