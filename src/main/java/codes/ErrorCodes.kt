package codes

/**
 * The server's error codes that the library acts on.
 */
class ErrorCodes {
    /** A conversation that can no longer take a left message and has to be started again. */
    fun getConversationClosedCode(): Int = CONVERSATION_CLOSED

    companion object {
        /**
         * A const, so Java code and when branches can use it without an instance.
         */
        const val CONVERSATION_CLOSED = 1104
    }
}
