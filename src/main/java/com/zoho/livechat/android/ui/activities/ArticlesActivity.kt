/*
 * Shows one help article, loaded in a coroutine tied to the activity's lifecycle. A first opening
 * fetches the article through viewArticle with the visitor's id, which counts a view. A re-created
 * screen fetches it through getArticle instead. Either way the progress view is hidden, and the
 * article's title, content and view count fill the views, or an error text shows when no data came
 * back.
 */
package com.zoho.livechat.android.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.launch
import preferences.SettingsStore
import remote.ArticlesApi

/**
 * The article screen: one help article by id. Opening it counts a view by the visitor, which
 * also puts the article first among the visitor's recently viewed.
 */
class ArticlesActivity : AppCompatActivity() {

    /**
     * Filled in onCreate before the coroutine that writes to them starts.
     */
    private lateinit var titleView: TextView
    private lateinit var viewsView: TextView
    private lateinit var contentView: TextView
    private lateinit var progressView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.article_screen)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = LiveChatUtil.getCustomArticleTitle()
        titleView = findViewById(R.id.article_title)
        viewsView = findViewById(R.id.article_views)
        contentView = findViewById(R.id.article_content)
        progressView = findViewById(R.id.article_progress)
        // A missing extra becomes an empty id.
        val articleId = intent.getStringExtra(EXTRA_ARTICLE_ID).orEmpty()
        lifecycleScope.launch {
            val api = ArticlesApi()
            val screenName = LiveChatUtil.getScreenName()
            // A view counts once per opening, not again when the screen is re-created.
            val response = if (savedInstanceState == null) {
                api.viewArticle(screenName, articleId, SettingsStore.getInstance(application).getVisitorWmsId())
            } else {
                api.getArticle(screenName, articleId)
            }
            // Hidden whether or not data came back.
            progressView.visibility = View.GONE
            response.data?.let { show(it) } ?: run { contentView.setText(R.string.t2) }
        }
    }

    private fun show(article: SalesIQResource.Data) {
        // Title and content are unescaped from HTML before showing; the title also becomes the
        // toolbar's title.
        val title = LiveChatUtil.unescapeHtml(article.title)
        supportActionBar?.title = title
        titleView.text = title
        contentView.text = LiveChatUtil.unescapeHtml(article.content)
        // An article with no stats reads as 0 views.
        val viewed = article.stats?.viewed ?: 0
        // Picks the wording by count: 5 gives the multiple form, 1 the single form, and 0 or less
        // the none form.
        viewsView.text = when {
            viewed > 1 -> getString(R.string.resourceViewsMultiple, viewed)
            viewed == 1 -> getString(R.string.resourceViewsSingle, viewed)
            else -> getString(R.string.resourceViewsNone)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        const val EXTRA_ARTICLE_ID = "article_id"

        /**
         * Builds the intent that opens this screen for the article id.
         */
        fun intent(context: Context, articleId: String): Intent =
            Intent(context, ArticlesActivity::class.java).putExtra(EXTRA_ARTICLE_ID, articleId)
    }
}
