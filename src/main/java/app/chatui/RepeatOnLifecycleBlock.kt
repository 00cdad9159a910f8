package app.chatui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

/**
 * Collects the related articles each time the fragment reaches the resumed state.
 */
class RepeatOnLifecycleBlock(
    private val articles: ArticlesFragment
) {

    suspend fun run() {
        // The block is cancelled when the fragment leaves the resumed state and restarted on
        // return, so collection never runs in the background.
        articles.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            CollectRelatedArticles(articles).collect()
        }
    }
}
