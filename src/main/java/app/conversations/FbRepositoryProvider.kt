package app.conversations

import local.MessagesLocalDataSource

/**
 * Builds a new MessagesLocalDataSource on each call instead of storing the result.
 */
internal object FbRepositoryProvider : () -> MessagesLocalDataSource {
    override fun invoke(): MessagesLocalDataSource {
        return MessagesLocalDataSource()
    }
}
