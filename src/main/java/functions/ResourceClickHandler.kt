package functions

/**
 * What a tap on a resource row does with the resource.
 */
fun interface ResourceClickHandler<P, R> {
    /**
     * A fun interface, so Kotlin callers can pass a lambda that takes the resource.
     */
    fun invoke(resource: P): R
}
