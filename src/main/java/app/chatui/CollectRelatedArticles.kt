package app.chatui

/**
 * Collects the related articles of the fragment's view model.
 */
class CollectRelatedArticles(
    private val articles: ArticlesFragment
) {

    suspend fun collect() {
        // Each emitted load state is handed to a new collector bound to this fragment.
        articles.viewModel.relatedArticles.collect(LoadStateCollector(articles))
    }
}
