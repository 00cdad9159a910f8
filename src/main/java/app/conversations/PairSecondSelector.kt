/*
 * Maps any pair to its second string, returned as CharSequence.
 */
package app.conversations

internal object PairSecondSelector : (Pair<*, String>) -> CharSequence {
    override fun invoke(it: Pair<*, String>): CharSequence = it.second
}
