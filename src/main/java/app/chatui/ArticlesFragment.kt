package app.chatui

import extensions.isNotNull
import extensions.isNotNullOrEmpty
import extensions.orFalse
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelLazy
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.ui.ResourceCategoryViewHolder
import app.chat.ui.ResourceViewHolder
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource
import com.zoho.livechat.android.ui.activities.ArticlesActivity
import functions.ResourceClickHandler
import kotlinx.coroutines.Job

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
                    viewModel.setCategoryArticleIds(articles.map { article -> article.id }, it)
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
                setArticlesSyncing((it?.isSyncing).orFalse())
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
                setCategoriesSyncing((it?.isSyncing).orFalse())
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
            RepeatOnLifecycleBlock(this@ArticlesFragment).run()
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.loadState.collect {
                updateArticlesUi()
                // Every load state change forces a full refresh.
                refreshArticles(forceRefresh = true)
            }
        }
    }

    private val viewModelStoreOwner = lazy(LazyThreadSafetyMode.NONE, ViewModelStoreOwnerProvider(FragmentProvider(this)))

    /** The fragment's own view model; its arguments (the category) reach it as its saved state. */
    val viewModel: ArticlesViewModel by ViewModelLazy(
        ArticlesViewModel::class,
        ViewModelStoreProvider(viewModelStoreOwner),
        { defaultViewModelProviderFactory },
        CreationExtrasProvider(null, viewModelStoreOwner),
    )

    /** The category this list shows; null for the top level. */
    private val currentCategoryId: String?
        get() = arguments?.getString(ARG_CATEGORY_ID)

    private var articlesLoaded = false
    private var articlesSyncing = false
    private var categoriesSynced = false
    private var categoriesSyncing = false
    private var loading = false
    private var searchOpen = false
    private var resumedBefore = false
    private var searchDebounceJob: Job? = null
    private var searchResultsJob: Job? = null

    private var listView: RecyclerView? = null
    private var progressView: View? = null
    private var emptyView: TextView? = null
    private val adapter = ArticlesAdapter()

    /** The recently viewed articles this list shows: all of them at the top level, else the open category's. */
    private val recentlyViewedItems: List<SalesIQResource.Data>
        get() = if (currentCategoryId.isNullOrEmpty()) viewModel.recentlyViewed.value else viewModel.recentlyViewedChildren.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.articles_screen, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView = view.findViewById<RecyclerView>(R.id.articles_list).also {
            it.layoutManager = LinearLayoutManager(view.context)
            it.adapter = adapter
        }
        progressView = view.findViewById(R.id.articles_progress)
        emptyView = view.findViewById(R.id.articles_empty)
        setLoading(true)
        updateArticlesUi()
        collectArticles()
        collectCategories()
        collectDataFromViewModel()
        collectRecentlyViewedArticles()
        collectRecentlyViewedArticlesIncludingItsChildCategories()
        collectRelatedArticles()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        searchOpen = false
        listView = null
        progressView = null
        emptyView = null
    }

    override fun onResume() {
        super.onResume()
        // Coming back from another screen (an article, a category): what it changed is loaded anew.
        if (resumedBefore) {
            reload()
        }
        resumedBefore = true
    }

    /** Whether the list is on screen and taking input. */
    fun isActive(): Boolean = isResumed && !isHidden

    /** The open category's title; null for the top level. */
    fun getArticleTitle(): String? = arguments?.getString(ARG_CATEGORY_TITLE)

    /** Shown again after another screen or list was on top: loads view counts, recently viewed and related articles anew. */
    fun reload() {
        viewModel.refresh()
    }

    /** Whether the search is open in the toolbar. */
    fun isSearchOpen(): Boolean = searchOpen

    /** Whether this list shows a category opened from another list. */
    fun isCategoryOpen(): Boolean = !currentCategoryId.isNullOrEmpty()

    fun minSearchLength(): Int = MIN_SEARCH_LENGTH

    fun search(query: String?) {
        viewModel.search(query)
    }

    /** New search results arrived. */
    fun onSearchResults() {
        updateArticlesUi()
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.articles, menu)
        val item = menu.findItem(R.id.articles_search)
        val searchView = item.actionView as SearchView
        searchView.queryHint = getString(R.string.articles_search_hint)
        item.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                searchOpen = true
                searchResultsJob = viewLifecycleOwner.lifecycleScope.launch { SearchMenuCollector(this@ArticlesFragment).collect() }
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                searchOpen = false
                searchDebounceJob?.cancel()
                searchResultsJob?.cancel()
                search(null)
                updateArticlesUi()
                return true
            }
        })
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                searchView.clearFocus()
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // A newer text cancels the wait of the previous one.
                searchDebounceJob?.cancel()
                searchDebounceJob = viewLifecycleOwner.lifecycleScope.launch { QueryTextDebounce(newText, this@ArticlesFragment).run() }
                return true
            }
        })
    }

    private fun setArticlesLoaded(loaded: Boolean) {
        articlesLoaded = loaded
    }

    private fun setArticlesSyncing(syncing: Boolean) {
        articlesSyncing = syncing
    }

    private fun setCategoriesSynced(synced: Boolean) {
        categoriesSynced = synced
    }

    private fun setCategoriesSyncing(syncing: Boolean) {
        categoriesSyncing = syncing
    }

    private fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    /** Categories open by themselves only at the first load and not over search results. */
    private fun isAutoExpandAllowed(): Boolean = !searchOpen

    private fun isSearchShown(): Boolean = searchOpen && !viewModel.searchedQuery.isNullOrEmpty()

    /** Rebuilds the rows from the view model; without forceRefresh only when they changed. */
    fun refreshArticles(forceRefresh: Boolean = false) {
        val rows = buildRows()
        if (forceRefresh || rows != adapter.rows) {
            adapter.submit(rows)
        }
        updateEmptyState()
    }

    private fun updateCategoriesUi() {
        refreshArticles()
    }

    /** The rows, the progress while a sync runs with nothing to show yet, and the empty state. */
    private fun updateArticlesUi() {
        refreshArticles()
        progressView?.isVisible = (loading || articlesSyncing || categoriesSyncing) && adapter.itemCount == 0
    }

    /** The empty state: no search results, or nothing at all once both lists have loaded. */
    private fun updateEmptyState() {
        val searching = isSearchShown()
        val settled = articlesLoaded && categoriesSynced && !articlesSyncing && !categoriesSyncing
        emptyView?.isVisible = adapter.itemCount == 0 && (searching || settled)
        emptyView?.setText(if (searching) R.string.articles_no_results else R.string.articles_empty)
    }

    private fun buildRows(): List<Row> {
        if (isSearchShown()) {
            return viewModel.lastSearchResults.map { Row.Article(it) }
        }
        val rows = mutableListOf<Row>()
        fun section(title: Int, articles: List<SalesIQResource.Data>) {
            if (articles.isNotEmpty()) {
                rows += Row.Header(getString(title), false)
                articles.forEach { rows += Row.Article(it) }
            }
        }
        section(R.string.articles_recently_viewed, recentlyViewedItems)
        section(R.string.articles_related, viewModel.relatedArticles.value)
        viewModel.categories.value?.takeIf { it.isNotEmpty() }?.let { categories ->
            val expanded = viewModel.isCategoriesExpanded
            rows += Row.Header(getString(if (expanded) R.string.articles_categories_shown else R.string.articles_categories_hidden), true)
            if (expanded) {
                categories.forEach { rows += Row.Category(it) }
            }
        }
        section(R.string.articles_all, viewModel.articles.value)
        return rows
    }

    private fun openResource(resource: SalesIQResource) {
        when (resource) {
            is SalesIQResource.Data -> startActivity(ArticlesActivity.intent(requireContext(), resource.id))
            is SalesIQResource.Category -> openCategory(resource)
        }
    }

    /** Shows the category's list in place of this one; back returns here. */
    private fun openCategory(category: SalesIQResource.Category) {
        parentFragmentManager.beginTransaction()
            .replace(id, newInstance(category.id, category.title), ArticlesFragment::class.java.name)
            .addToBackStack(null)
            .commit()
    }

    private fun toggleCategories() {
        viewModel.expandCategories(!viewModel.isCategoriesExpanded)
        updateCategoriesUi()
    }

    /** A row of the list. */
    sealed class Row {
        data class Header(val text: String, val togglesCategories: Boolean) : Row()
        data class Article(val article: SalesIQResource.Data) : Row()
        data class Category(val category: SalesIQResource.Category) : Row()
    }

    private class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.articles_header_text)
    }

    private inner class ArticlesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        var rows: List<Row> = emptyList()
            private set

        fun submit(rows: List<Row>) {
            this.rows = rows
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = rows.size

        override fun getItemViewType(position: Int): Int = when (rows[position]) {
            is Row.Header -> HEADER
            is Row.Article -> ARTICLE
            is Row.Category -> CATEGORY
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            fun inflate(layout: Int) = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            return when (viewType) {
                HEADER -> HeaderViewHolder(inflate(R.layout.row_articles_header))
                ARTICLE -> ResourceViewHolder(inflate(R.layout.row_article), ResourceClickHandler<SalesIQResource, Unit> { openResource(it) })
                else -> ResourceCategoryViewHolder(inflate(R.layout.row_article_category)) { openResource(it) }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val row = rows[position]) {
                is Row.Header -> {
                    (holder as HeaderViewHolder).text.text = row.text
                    holder.itemView.isClickable = row.togglesCategories
                    holder.itemView.setOnClickListener(if (row.togglesCategories) View.OnClickListener { toggleCategories() } else null)
                }
                is Row.Article -> (holder as ResourceViewHolder).bindResource(row.article, position)
                is Row.Category -> (holder as ResourceCategoryViewHolder).bind(row.category, position)
            }
        }
    }

    companion object {
        const val ARG_CATEGORY_ID = "category_id"
        const val ARG_CATEGORY_TITLE = "category_title"
        private const val MIN_SEARCH_LENGTH = 2
        private const val HEADER = 0
        private const val ARTICLE = 1
        private const val CATEGORY = 2

        /** The list of one category. */
        fun newInstance(categoryId: String, title: String?): ArticlesFragment =
            ArticlesFragment().apply { arguments = bundleOf(ARG_CATEGORY_ID to categoryId, ARG_CATEGORY_TITLE to title) }
    }
}
