package app.conversations

import fb.MessageRepository

/**
 * Delegates to MessageRepository.a() on each call instead of storing the result.
 */
internal object FbRepositoryProvider : () -> MessageRepository {
    override fun invoke(): MessageRepository {
        return MessageRepository.a()
    }
}
