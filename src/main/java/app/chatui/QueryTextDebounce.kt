package app.chatui

import extensions.orZero
import kotlinx.coroutines.delay

/**
 * Waits briefly after the query text changes, then searches when the trimmed query
 * is empty or at least the minimum search length.
 */
class QueryTextDebounce(
    private val query: String?,
    private val articles: ArticlesFragment
) {

    suspend fun run() {
        // Run in a cancellable scope, a newer query cancels this delay, so only the last edit
        // within 500 ms searches.
        delay(500L)
        // An empty query still searches, clearing results; short non-empty queries below the
        // minimum are skipped.
        if (query?.trim().isNullOrEmpty() ||
            query?.trim()?.length.orZero() >= articles.minSearchLength()
        ) {
            articles.search(query?.trim())
        }
    }
}
