/*
 * Robolectric tests that drive the help-articles list inside SalesIQActivity against the server
 * that ServerRule provides, and also the shared-article cards in ChatActivity. Rows are read by
 * flattening each attached RecyclerView child's visible texts into one string joined with " | ".
 * These strings are compared to expected arrays, so a row like "Orders | 2 articles | 1
 * sub-category" is a title plus its counts. assertRows polls through Host.waitFor until the rows
 * match, then asserts once more so that a mismatch fails with both lists. The tests cover loading
 * and offline states, category navigation, debounced search, view counting with recent and related
 * sections, category-scoped recents and the article cards in a chat.
 */
package app.chatui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.chat.ui.ResourceMessageViewHolder
import app.messages.MessagesRepository
import com.zoho.livechat.android.Host
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ServerRule
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.DatabaseUtility
import com.zoho.livechat.android.ui.activities.ArticlesActivity
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.ui.activities.SalesIQActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import server.ServerUrls
import java.time.Duration

/**
 * RecyclerView children are only the rows that are laid out, so the tall screen keeps every
 * expected row attached for rowViews to read.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class ArticlesFragmentTest {

    @get:Rule
    val rule = ServerRule()

    /**
     * These are the rows of the top level as the server first serves them: a collapsible
     * categories header, two category rows, an articles header and two article rows.
     */
    private val root = arrayOf(
        "Categories ▾", "Orders | 2 articles | 1 sub-category", "Account | 1 article",
        "Articles", "Contact us | No views yet", "Opening hours | 5 views",
    )

    @Before
    fun setUp() {
        // This runs before each test, and later steps take their server from the rule.
        rule.start()
    }

    /**
     * This runs the main-looper tasks that are due now without moving the clock forward, unlike
     * the idleFor calls in the search test.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(): ActivityController<SalesIQActivity> = Robolectric.buildActivity(SalesIQActivity::class.java).setup()

    /**
     * The articles fragment is reached through the ChatHostFragment in R.id.container, and the !!
     * fails the test at once if that fragment has none.
     */
    private fun fragment(activity: SalesIQActivity): ArticlesFragment =
        (activity.supportFragmentManager.findFragmentById(R.id.container) as ChatHostFragment).getArticlesFragment()!!

    /**
     * The walk is depth-first in child order, and a view that is not VISIBLE hides its whole
     * subtree.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        // Empty TextViews are dropped, so a row with an empty count label still reads "Contact us
        // | No views yet" rather than carrying an extra " | " part.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun rowViews(activity: SalesIQActivity): List<View> {
        // Pending adapter updates are laid out before the children are read, so the rows reflect
        // the latest data.
        idle()
        val list = fragment(activity).requireView().findViewById<RecyclerView>(R.id.articles_list)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun rows(activity: SalesIQActivity): List<String> = rowViews(activity).map { texts(it).joinToString(" | ") }

    private fun assertRows(activity: SalesIQActivity, vararg expected: String) {
        // runCatching swallows a waitFor timeout, so the assertEquals below reports the expected
        // and actual row lists instead.
        runCatching { Host.waitFor { rows(activity) == expected.toList() } }
        assertEquals(expected.toList(), rows(activity))
    }

    private fun tap(activity: SalesIQActivity, text: String) {
        // A row is matched by its first visible text, and first() throws if no row starts with
        // that text.
        rowViews(activity).first { texts(it).firstOrNull() == text }.performClick()
        idle()
    }

    /**
     * INVISIBLE and GONE both count as not shown.
     */
    private fun shown(activity: SalesIQActivity, id: Int) = fragment(activity).requireView().findViewById<View>(id).visibility == View.VISIBLE

    /** Opens the article as the visitor, which counts the view, and waits until it shows. */
    private fun read(articleId: String): ArticlesActivity {
        // The progress view turning GONE is the signal that the article finished loading.
        val article = Robolectric.buildActivity(ArticlesActivity::class.java, ArticlesActivity.intent(Host.start(), articleId)).setup().get()
        Host.waitFor { idle(); article.findViewById<View>(R.id.article_progress).visibility == View.GONE }
        return article
    }

    @Test
    fun theMainScreenShowsCategoriesAndArticlesAfterLoadingAndAnEmptyStateOffline() {
        // While the server holds the answers the list is loading.
        val activity = synchronized(rule.server) {
            open().get().also {
                idle()
                assertEquals(true, shown(it, R.id.articles_progress))
                assertFalse(shown(it, R.id.articles_empty))
            }
        }
        assertRows(activity, *root)
        assertFalse(shown(activity, R.id.articles_progress))
        assertFalse(shown(activity, R.id.articles_empty))

        // Without the server URL setting, the next screen ends on the "No articles yet" empty
        // state with no progress.
        System.clearProperty(ServerUrls.SERVER_URL_SETTING)
        val offline = open().get()
        Host.waitFor { idle(); shown(offline, R.id.articles_empty) }
        assertEquals("No articles yet", offline.findViewById<TextView>(R.id.articles_empty).text.toString())
        assertFalse(shown(offline, R.id.articles_progress))
    }

    @Test
    fun openingACategoryShowsItsListAndBackReturnsWithTheTitle() {
        val activity = open().get()
        assertRows(activity, *root)

        tap(activity, "Orders")
        assertRows(activity, "Categories ▾", "Returns | 1 article", "Articles", "Track your order | 12 views", "Change the delivery address | 3 views")
        // Opening a category puts its name in the action bar, and going back restores "Help and
        // chat".
        assertEquals("Orders", activity.supportActionBar!!.title)

        activity.onBackPressedDispatcher.onBackPressed()
        assertRows(activity, *root)
        assertEquals("Help and chat", activity.supportActionBar!!.title)
    }

    @Test
    fun searchRunsHalfASecondAfterTypingForLongEnoughOrEmptyQueries() {
        val activity = open().get()
        assertRows(activity, *root)
        val item = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.articles_search)
        item.expandActionView()
        val search = item.actionView as SearchView

        // A one-letter query stays unsearched even after 600 ms, so short queries are ignored.
        search.setQuery("r", false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(null, fragment(activity).viewModel.searchedQuery)

        search.setQuery("ret", false)
        // At 499 ms the three-letter query is still pending, and the next millisecond reaches the
        // 500 ms delay that runs it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499))
        assertEquals(null, fragment(activity).viewModel.searchedQuery)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertRows(activity, "Return an item | 7 views")

        search.setQuery("zzz", false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        Host.waitFor { idle(); shown(activity, R.id.articles_empty) }
        // The empty state text for a search with no match differs from the offline "No articles
        // yet".
        assertEquals("No articles found", activity.findViewById<TextView>(R.id.articles_empty).text.toString())

        // Clearing the query after the same delay brings back the full root list.
        search.setQuery("", false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertRows(activity, *root)
    }

    @Test
    fun openingAnArticleCountsTheViewAndShowsItAsRecentWithRelatedArticles() {
        val main = open()
        assertRows(main.get(), *root)
        tap(main.get(), "Contact us")
        // Tapping an article row starts ArticlesActivity, and this takes its intent. Stopping the
        // main screen lets restart and resume reload the list afterwards.
        val intent = shadowOf(main.get()).nextStartedActivity
        main.pause().stop()

        val article = Robolectric.buildActivity(ArticlesActivity::class.java, intent).setup().get()
        // The singular "1 view" shows once the count from this opening is back, and the server's
        // count agrees.
        Host.waitFor { idle(); article.findViewById<TextView>(R.id.article_views).text.toString() == "1 view" }
        assertEquals("Contact us", article.findViewById<TextView>(R.id.article_title).text.toString())
        assertEquals("Start a chat from this app at any time.", article.findViewById<TextView>(R.id.article_content).text.toString())
        assertEquals(1, rule.server.getArticle("contact-us").viewed)

        main.restart().resume()
        // After returning, "Recently viewed" and "Related articles" sections sit above the
        // categories, and Contact us reads 1 view in both places.
        assertRows(
            main.get(), "Recently viewed", "Contact us | 1 view", "Related articles", "Opening hours | 5 views",
            "Categories ▾", "Orders | 2 articles | 1 sub-category", "Account | 1 article",
            "Articles", "Contact us | 1 view", "Opening hours | 5 views",
        )
    }

    @Test
    fun aCategoryShowsOnlyItsOwnRecentArticlesAndCollapsedCategoriesStaySo() {
        // Each read counts one view, so the two articles land in the recent list.
        read("reset-password")
        read("return-item")
        val activity = open().get()
        // "Recently viewed" only turns up on the screen after the data loads, so this waits for
        // it.
        Host.waitFor { rows(activity).firstOrNull() == "Recently viewed" }

        tap(activity, "Orders")
        // Return an item is in the sub-category Returns; Reset your password is in Account.
        assertRows(
            activity, "Recently viewed", "Return an item | 8 views", "Categories ▾", "Returns | 1 article",
            "Articles", "Track your order | 12 views", "Change the delivery address | 3 views",
        )
        // Tapping the header collapses the sub-categories, so the arrow flips to ▸ and the Returns
        // row, as well as the new Gifts category, stay hidden.
        tap(activity, "Categories ▾")
        rule.server.addCategory("gifts", "Gifts", "orders")
        rule.server.addArticle("gift-wrap", "Gift wrapping", "Ask for it at checkout.", "orders", 0)
        // Reload picks up the new article "Gift wrapping", which appears with "No views yet".
        fragment(activity).reload()
        val collapsed = arrayOf(
            "Recently viewed", "Return an item | 8 views", "Categories ▸",
            "Articles", "Track your order | 12 views", "Change the delivery address | 3 views", "Gift wrapping | No views yet",
        )
        assertRows(activity, *collapsed)
        // Checking again once loading is Idle shows that the collapse survives to the end of the
        // reload, not just in an intermediate list.
        Host.waitFor { idle(); fragment(activity).viewModel.loadState.value == ArticlesViewModel.LoadState.Idle }
        assertRows(activity, *collapsed)
    }

    @Test
    fun aSharedArticleInTheChatOpensItAndAnUnknownOneShowsTheFailure() {
        // A chat row for chat-1 is stored first so its messages have a conversation to belong to.
        DatabaseUtility.syncConversation(SalesIQChat("ack-1", "chat-1", 2))
        val messages = MessagesRepository.getInstance(Host.start())
        fun share(id: String, articleId: String, time: Long) = runBlocking {
            val meta = Message.Meta(resourceId = articleId, resourceTitle = "Track your order", resourceType = "article", creator = Message.User("op-1", "Olga"))
            messages.saveMessage(Message(chatId = "chat-1", id = id, messageType = Message.MessageType.Text, sender = "op-1", serverTime = time, meta = meta), false)
        }
        share("r1", "track-order", 1000)
        // The second share points at an article id the server does not know.
        share("r2", "missing", 2000)
        val chat = Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.intent(Host.start(), "chat-1")).setup().get()
        val list = chat.viewHolder.messagesList
        Host.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); list.childCount == 3 }
        val card = list.getChildViewHolder(list.getChildAt(0))
        assertEquals(ResourceMessageViewHolder::class, card::class)
        // A card's first three texts are the resource type label, the article title and the
        // creator's name.
        assertEquals(listOf("Article", "Track your order", "Olga"), texts(card.itemView).take(3))

        card.itemView.findViewById<View>(R.id.r).performClick()
        Host.waitFor { idle(); shadowOf(chat).peekNextStartedActivity() != null }
        // The started intent carries the article id under EXTRA_ARTICLE_ID.
        assertEquals("track-order", shadowOf(chat).nextStartedActivity.getStringExtra(ArticlesActivity.EXTRA_ARTICLE_ID))

        list.getChildAt(1).findViewById<View>(R.id.r).performClick()
        Host.waitFor { idle(); ShadowToast.getTextOfLatestToast() != null }
        // Tapping the card for the unknown article gives this toast instead.
        assertEquals("Unable to open the article", ShadowToast.getTextOfLatestToast())
    }
}
