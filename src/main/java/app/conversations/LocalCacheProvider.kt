package app.conversations

import logging.ErrorLogger

/**
 * Each call builds a fresh ErrorLogger, so no state is shared between callers.
 */
internal object LocalCacheProvider : () -> ErrorLogger {
    override fun invoke(): ErrorLogger {
        return ErrorLogger()
    }
}
