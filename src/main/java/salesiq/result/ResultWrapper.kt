package salesiq.result

import result.SalesIQResult

/**
 * On failure, the exception's message and the exception itself are both kept.
 */
object ResultWrapper {
    /** A kotlin.Result as a SalesIQResult: its value on success, its exception as the failure. */
    @JvmStatic
    fun <T> fromResult(result: Result<T>): SalesIQResult<T> =
        result.fold({ SalesIQResult.success(it) }, { SalesIQResult.failure(it) })
}
