package app.chatui

import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource

/**
 * Notifies the fragment whenever a new list of search results arrives.
 */
class SearchResultsHandler(
    private val articles: ArticlesFragment
) {

    @Suppress("UNUSED_PARAMETER")
    suspend operator fun invoke(ignored: List<SalesIQResource.Data>) {
        articles.onSearchResults()
    }
}
