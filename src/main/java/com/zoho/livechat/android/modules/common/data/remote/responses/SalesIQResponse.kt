/*
 * Wraps a server call's outcome and turns it into a SalesIQResult. Success depends only on the
 * absence of an error, and the error's code and message are read through the nested error
 * response.
 */
package com.zoho.livechat.android.modules.common.data.remote.responses

import result.SalesIQResult

/**
 * A server response: the parsed data, or the error with the server's error code.
 */
class SalesIQResponse<T>(
    val data: T? = null,
    val error: Error? = null,
    val moreDataAvailable: Boolean = false,
) {
    /**
     * True whenever error is null, even if data is null too.
     */
    val isSuccess: Boolean
        get() = error == null

    /** The same response carrying other data. */
    fun <R> copy(data: R?): SalesIQResponse<R> = SalesIQResponse(data, error, moreDataAvailable)

    class Error(val cause: Throwable? = null, val errorResponse: ErrorResponse? = null) {
        val code: Int?
            get() = errorResponse?.error?.code

        class ErrorResponse(val error: Error?) {
            class Error(val code: Int?, val message: String?)
        }
    }

    companion object {
        fun <T> failure(throwable: Throwable): SalesIQResponse<T> = SalesIQResponse(error = Error(throwable))
    }
}

fun <T> SalesIQResponse<T>.toSalesIQResult(): SalesIQResult<T> =
    if (isSuccess) {
        SalesIQResult.success(data as T)
    } else {
        // Picks a cause in order: the thrown exception, else a new Throwable with the server's
        // message, else one with "Request failed" when neither exists.
        val cause = error?.cause ?: Throwable(error?.errorResponse?.error?.message ?: "Request failed")
        SalesIQResult.error(SalesIQResult.Error(cause.message, cause))
    }
