package app.chatui

import ac.isNotNull
import ac.isNotNullOrEmpty
import ac.orFalse
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch

class ArticlesFragment : Fragment() {

    /**
     * Collects the ArticlesViewModel.articles Flow.
     * When a category is open, the ids of the collected articles are passed to the ViewModel with it.
     * Then updates the loaded flag from the article sync state and the empty state.
     */
    private fun collectArticles() {
        // Launched in the view lifecycle scope so collection is cancelled when the view is
        // destroyed and cannot touch views that are gone.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.articles.collect { articles ->
                currentCategoryId.takeIf { !it.isNullOrEmpty() }?.let {
                    viewModel.loadArticleIds(articles.map { article -> article.id }, it)
                }
                // Any non-null sync state counts as loaded, even one that has not finished
                // syncing.
                setArticlesLoaded(viewModel.articleSyncState.value.isNotNull())
                updateEmptyState()
            }
        }
    }

    /**
     * Observes the categories list from the ViewModel and
     * the category sync state.
     *
     * Updates the UI after category fetch is complete.
     */
    private fun collectCategories() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.categories.collect { categories ->
                setCategoriesSynced(viewModel.categorySyncState.value.isNotNull())
                // A null list leaves the categories UI untouched, though the synced flag above is
                // still set.
                categories?.let {
                    // Auto-expand happens only while no categories are counted yet and the emitted
                    // list is non-empty, so a later emission does not expand again.
                    if (isAutoExpandAllowed() && viewModel.categoryCount < 1 && categories.isNotEmpty()) {
                        viewModel.expandCategories(true)
                    }
                    updateCategoriesUi()
                }
            }
        }
    }

    /**
     * Observes the article and category sync states from the ViewModel.
     * Also handles loading state (initial data set loading) indicator.
     */
    private fun collectDataFromViewModel() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.articleSyncState.collect {
                // A null sync state counts as not syncing.
                setArticlesSyncing((it?.isSynced).orFalse())
                // Only an explicit false marks loading done early; a null state or null gotData
                // does not.
                if (it?.gotData == false) {
                    setArticlesLoaded(true)
                    updateArticlesUi()
                }
                // Loading is cleared on every emission, including a null state.
                setLoading(false)
                updateArticlesUi()
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.categorySyncState.collect {
                setCategoriesSyncing((it?.isSynced).orFalse())
                if (it?.gotData == false) {
                    setCategoriesSynced(true)
                    updateArticlesUi()
                }
                setLoading(false)
                updateArticlesUi()
            }
        }
    }

    /**
     * Observes ArticlesViewModel.recentlyViewed,
     * updates the loading state
     * and schedules an update of the articles view.
     */
    private fun collectRecentlyViewedArticles() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.recentlyViewed.collect {
                // Loading follows recentlyViewedItems, not the emitted value.
                setLoading(recentlyViewedItems.isNotNullOrEmpty())
                refreshArticles()
            }
        }
    }

    /**
     * Observes ArticlesViewModel.recentlyViewedChildren,
     * updates the loading state
     * and schedules an update of the articles view.
     */
    private fun collectRecentlyViewedArticlesIncludingItsChildCategories() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.recentlyViewedChildren.collect {
                setLoading(recentlyViewedItems.isNotNullOrEmpty())
                refreshArticles()
            }
        }
    }

    /**
     * Observes ArticlesViewModel.relatedArticles and schedules an update of the articles view.
     *
     * The related articles are only collected while the fragment is in the lifecycle.State::RESUMED state.
     *
     * Also observes ArticlesViewModel's load state and updates the view.
     */
    private fun collectRelatedArticles() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops whenever the fragment's lifecycle drops below RESUMED and restarts
            // from the current value on each return, so related articles never refresh the list
            // while paused.
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewModel.relatedArticles.collect {
                    refreshArticles()
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.loadState.collect {
                updateArticlesUi()
                // Every load state change forces a full refresh.
                refreshArticles(forceRefresh = true)
            }
        }
    }

}
