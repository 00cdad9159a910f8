/*
 * Tests whether a pair's second value is among the given names.
 */
package app.conversations

internal class ListContainsPredicate(
    private val names: List<String>
) : (Pair<String, String>) -> Boolean {

    override fun invoke(it: Pair<String, String>): Boolean {
        return names.contains(it.second)
    }
}
