package math

/**
 * Examples: clamp(7, 5) gives 5, clamp(-2, 5) gives 0, and clamp(3, -1) gives 0.
 */
object MathUtils {

    /** The value held inside 0..bound; 0 when bound is below 0. */
    @JvmStatic
    fun clamp(value: Int, bound: Int): Int = value.coerceAtMost(bound).coerceAtLeast(0)
}
