package logging

import errors.ApiError
import remote.HttpClient

/**
 * Sends the errors of the library's calls to the server's error log.
 */
class ErrorLogger {
    /**
     * screenName goes into the path as given. The type sent is the simple class name of the
     * ApiError subclass.
     */
    suspend fun logError(screenName: String, error: ApiError) {
        HttpClient.request<Unit>(
            "POST",
            "/visitor/v2/$screenName/errorlogs",
            mapOf("type" to error::class.java.simpleName, "message" to error.message),
            Unit::class.java,
        )
    }
}
