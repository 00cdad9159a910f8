/*
 * Holds either data or an Error. success sets no error, while failure and error set no data;
 * failure keeps the throwable's message and the throwable itself.
 */
package result

/**
 * The outcome of a repository call: data on success, an error otherwise.
 */
class SalesIQResult<out T> private constructor(val data: T?, val error: Error?) {

    /**
     * Success is judged by the error alone, so a success may still hold null data.
     */
    val isSuccess: Boolean
        get() = error == null

    /**
     * On failure the same Error is passed on and transform is never called.
     */
    @Suppress("UNCHECKED_CAST")
    inline fun <R> map(transform: (T) -> R): SalesIQResult<R> =
        if (isSuccess) success(transform(data as T)) else error(error!!)

    class Error(val message: String?, val cause: Throwable? = null)

    companion object {
        @JvmStatic
        fun <T> success(data: T): SalesIQResult<T> = SalesIQResult(data, null)

        @JvmStatic
        fun success(): SalesIQResult<Unit> = SalesIQResult(Unit, null)

        @JvmStatic
        fun <T> failure(throwable: Throwable): SalesIQResult<T> = SalesIQResult(null, Error(throwable.message, throwable))

        @JvmStatic
        fun <T> error(error: Error): SalesIQResult<T> = SalesIQResult(null, error)
    }
}
