package extensions

fun Any?.isNull(): Boolean = this == null

fun Any?.isNotNull(): Boolean = this != null

fun Boolean?.orFalse(): Boolean = this ?: false

fun Int?.orZero(): Int = this ?: 0

fun Long?.orZero(): Long = this ?: 0L

/** A number as a long; a string is parsed; anything else, null included, gives 0. */
fun Any?.toLongOrZero(): Long = when (this) {
    // Number.toLong truncates, so 2.9 gives 2. A string must be a whole number: "12.0" gives 0.
    null -> 0L
    is Number -> toLong()
    else -> toString().toLongOrNull() ?: 0L
}

fun Collection<*>?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()

/**
 * Null is never greater than anything.
 */
fun Number?.isGreaterThan(other: Number): Boolean = this != null && toDouble() > other.toDouble()
