package errors

/**
 * An error that the repositories report to the server's error log.
 */
sealed class ApiError(val message: String?) {
    /**
     * Sealed, so every subclass lives in this package and module, and a `when` over the kinds can
     * be exhaustive.
     */
    class MissingScreenName(message: String?) : ApiError(message)
    class MissingParameters(message: String?) : ApiError(message)
    class MissingToken(message: String?) : ApiError(message)
}
