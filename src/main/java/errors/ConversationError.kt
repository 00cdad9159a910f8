package errors

/**
 * An error of the conversation calls, reported to the server's error log.
 */
sealed class ConversationError(message: String?) : ApiError(message) {
    /**
     * These are ApiErrors too, so code handling ApiError also receives them. The message may be
     * null.
     */
    class MissingJoinFieldsError(message: String?) : ConversationError(message)
    class MissingOpenConversationFieldsError(message: String?) : ConversationError(message)
    class NullResponseError(message: String?) : ConversationError(message)
    class NullChatIdError(message: String?) : ConversationError(message)
    class OpenConversationError(message: String?) : ConversationError(message)
}
