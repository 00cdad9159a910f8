package app.chatui

import kotlinx.coroutines.flow.collectLatest

/**
 * Handles the search results while the search menu item is expanded.
 */
class SearchMenuCollector(
    private val articles: ArticlesFragment
) {
    suspend fun collect() {
        // collectLatest cancels an unfinished handler when newer results arrive, so only the
        // latest list is acted on.
        articles.viewModel.searchResultsFlow().collectLatest {
            SearchResultsHandler(articles).invoke(it)
        }
    }
}
