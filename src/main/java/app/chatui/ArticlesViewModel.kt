package app.chatui

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import preferences.SettingsStore
import remote.ArticlesApi

/**
 * The data of one articles list: the articles and categories of its category (the top level
 * when the fragment's arguments name none), the visitor's recently viewed articles, the articles
 * related to the latest of them, and search results. Everything comes from the server.
 */
class ArticlesViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {

    /**
     * A sync of a list with the server: [isSyncing] is true while the call runs; afterwards
     * [gotData] tells whether the server gave any items (false also when the call failed).
     */
    data class SyncState(val isSyncing: Boolean, val gotData: Boolean?)

    /** Whether any load of the list's data is running. */
    enum class LoadState { Loading, Idle }

    /**
     * Null when the arguments name no category; the lists are then those of the top level.
     */
    private val categoryId: String? = savedStateHandle[ArticlesFragment.ARG_CATEGORY_ID]
    private val api = ArticlesApi()

    private val _articles = MutableStateFlow<List<SalesIQResource.Data>>(emptyList())
    val articles: StateFlow<List<SalesIQResource.Data>> = _articles

    private val _articleSyncState = MutableStateFlow<SyncState?>(null)
    val articleSyncState: StateFlow<SyncState?> = _articleSyncState

    /** Null until the server first gave the categories. */
    private val _categories = MutableStateFlow<List<SalesIQResource.Category>?>(null)
    val categories: StateFlow<List<SalesIQResource.Category>?> = _categories

    private val _categorySyncState = MutableStateFlow<SyncState?>(null)
    val categorySyncState: StateFlow<SyncState?> = _categorySyncState

    private val _recentlyViewed = MutableStateFlow<List<SalesIQResource.Data>>(emptyList())
    val recentlyViewed: StateFlow<List<SalesIQResource.Data>> = _recentlyViewed

    /** The category and the ids of its articles, as the fragment last gave them. */
    private val categoryArticleIds = MutableStateFlow<Pair<String, List<String>>?>(null)

    /**
     * The recently viewed articles that belong to the open category: its own articles and those
     * of its sub-categories.
     */
    val recentlyViewedChildren: StateFlow<List<SalesIQResource.Data>> =
        combine(_recentlyViewed, _categories, categoryArticleIds) { recent, subCategories, category ->
            if (category == null) {
                // Nothing counts as a child until the fragment has given the category's article
                // ids.
                emptyList()
            } else {
                // An article counts if its id is among the category's, or it sits in the category
                // or one of its sub-categories; categories still null count as none.
                recent.filter { article ->
                    article.id in category.second || article.categoryId == category.first ||
                        subCategories.orEmpty().any { it.id == article.categoryId }
                }
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _relatedArticles = MutableStateFlow<List<SalesIQResource.Data>>(emptyList())

    /** Articles related to the latest viewed one that the visitor has not viewed yet. */
    val relatedArticles: StateFlow<List<SalesIQResource.Data>> = _relatedArticles

    private val runningLoads = MutableStateFlow(0)
    /**
     * A count, not a flag: the finally of a cancelled refresh may run after a newer refresh has
     * started, and a count keeps that from clearing Loading.
     */
    val loadState: StateFlow<LoadState> = runningLoads
        .map { if (it > 0) LoadState.Loading else LoadState.Idle }
        .stateIn(viewModelScope, SharingStarted.Eagerly, LoadState.Idle)

    /** Whether the categories show their rows (the section header alone when false). */
    var isCategoriesExpanded = false
        private set

    /** The number of categories there were when they were first expanded; 0 before. */
    var categoryCount = 0
        private set

    /** Every search's results, even when they equal the previous ones. */
    private val searchResults = MutableSharedFlow<List<SalesIQResource.Data>>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** The query of the latest results: "" after an empty query, null before any search. */
    var searchedQuery: String? = null
        private set
    var lastSearchResults: List<SalesIQResource.Data> = emptyList()
        private set

    private var refreshJob: Job? = null
    private var searchJob: Job? = null

    init {
        refresh()
    }

    fun searchResultsFlow(): Flow<List<SalesIQResource.Data>> = searchResults

    /** Loads the lists anew; a refresh still running is cancelled. */
    fun refresh() {
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            track {
                // coroutineScope waits for all three loads, so track counts the refresh as running
                // until the last one ends; a failure in one cancels the others.
                coroutineScope {
                    launch { loadArticles() }
                    launch { loadCategories() }
                    launch { loadRecentlyViewed() }
                }
            }
        }
    }

    /** The open category's articles, by id, so that its recently viewed children can be told apart. */
    fun setCategoryArticleIds(articleIds: List<String>, categoryId: String) {
        categoryArticleIds.value = categoryId to articleIds
    }

    fun expandCategories(expand: Boolean) {
        if (expand) {
            // Taken only on expanding; collapsing keeps the count.
            categoryCount = _categories.value?.size ?: 0
        }
        isCategoriesExpanded = expand
    }

    /**
     * Searches the articles (within the open category's tree); an empty query clears the
     * results. A search still running is cancelled.
     */
    fun search(query: String?) {
        searchJob?.cancel()
        // A query of spaces only counts as empty: the results clear and searchedQuery becomes "".
        val text = query?.trim().orEmpty()
        if (text.isEmpty()) {
            // Published after the running search is cancelled, so that slower search can't
            // overwrite the cleared results.
            publishResults(text, emptyList())
            return
        }
        searchJob = viewModelScope.launch {
            val response = api.search(LiveChatUtil.getScreenName(), text, categoryId)
            publishResults(text, response.data.orEmpty())
        }
    }

    private fun publishResults(query: String, results: List<SalesIQResource.Data>) {
        searchedQuery = query
        lastSearchResults = results
        searchResults.tryEmit(results)
    }

    private suspend fun loadArticles() {
        _articleSyncState.value = SyncState(isSyncing = true, gotData = null)
        val response = api.getArticles(LiveChatUtil.getScreenName(), categoryId)
        // A call without data leaves the shown articles as they are, and gotData becomes false.
        response.data?.let { _articles.value = it }
        _articleSyncState.value = SyncState(isSyncing = false, gotData = !response.data.isNullOrEmpty())
    }

    private suspend fun loadCategories() {
        _categorySyncState.value = SyncState(isSyncing = true, gotData = null)
        val response = api.getCategories(LiveChatUtil.getScreenName(), categoryId)
        response.data?.let { _categories.value = it }
        _categorySyncState.value = SyncState(isSyncing = false, gotData = !response.data.isNullOrEmpty())
    }

    private suspend fun loadRecentlyViewed() {
        // Without the application or a visitor id, the recent and related lists stay as they were.
        val visitorId = MobilistenInitProvider.getApplication()?.let { SettingsStore.getInstance(it).getVisitorWmsId() } ?: return
        val response = api.getRecentlyViewed(LiveChatUtil.getScreenName(), visitorId)
        val recent = response.data ?: return
        _recentlyViewed.value = recent
        // The server's first item is taken as the latest viewed.
        val latest = recent.firstOrNull()
        if (latest == null) {
            _relatedArticles.value = emptyList()
        } else {
            // Related articles already viewed are left out; a call without data keeps the previous
            // related list.
            api.getRelatedArticles(LiveChatUtil.getScreenName(), latest.id).data?.let { related ->
                _relatedArticles.value = related.filter { article -> recent.none { it.id == article.id } }
            }
        }
    }

    private suspend fun track(block: suspend () -> Unit) {
        // Paired with the decrement in finally, so a load that is cancelled or fails still brings
        // the count back down.
        runningLoads.update { it + 1 }
        try {
            block()
        } finally {
            runningLoads.update { it - 1 }
        }
    }
}
