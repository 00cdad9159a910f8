/*
 * Robolectric tests that drive ChatActivity against the fake chat server from ServerRule to check
 * how bot display cards render and respond. Each test goes through open, which picks up a chat,
 * has the bot post widget messages with JSON meta, starts the activity, and waits until the rows
 * of the expected holder classes exist and every card is marked read. Tests then click views
 * inside those rows and compare the data URL of the next started activity, or advance the main
 * looper clock with idle to check timing such as the client-action timeout. Client-action tests
 * register names and a recording handler, so requests land in asked. The tests answer them later
 * through the stored listener. The @After method clears that registration.
 */
package com.zoho.livechat.android.ui.activities

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import actions.ActionCache
import app.chat.ui.CardMessageViewHolder
import app.chat.ui.CardViewHolder
import app.chat.ui.DisplayCardHolder
import app.chat.ui.DisplayCardHolder2
import app.chat.ui.DisplayCardHolder3
import app.chat.ui.DisplayCardViewHolder
import app.chat.ui.DisplayCardViewHolder2
import app.messages.MessagesRepository
import chatserver.ChatServer
import com.google.gson.JsonParser
import com.zoho.livechat.android.Host
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ServerRule
import com.zoho.livechat.android.pickedUpChat
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.listeners.CustomActionHandler
import com.zoho.livechat.android.listeners.SalesIQCustomActionListener
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.ActionTarget
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import kotlin.reflect.KClass

/** The bot's display cards in the chat: cards with links and buttons, carousels, articles, link previews and client actions. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class DisplayCardsTest {

    /**
     * JUnit applies this rule around every test; open and the tests reach the fake server through
     * rule.server.
     */
    @get:Rule
    val rule = ServerRule()

    /**
     * open sets both conversation and activity, so card, rows and cardRows fail with an
     * uninitialized-property error if a test uses them before open.
     */
    private lateinit var conversation: ChatServer.Conversation
    private lateinit var activity: ChatActivity

    /** The client actions the test's app handles: what was asked, and how to answer. */
    private val asked = mutableListOf<Pair<ActionTarget, SalesIQCustomActionListener>>()

    /**
     * The client actions, the handler and ActionCache are set through static calls on shared
     * objects rather than on this test instance, so they are reset after each test; otherwise a
     * later test could still see earlier registrations.
     */
    @After
    fun forgetClientActions() {
        ZohoLiveChat.ChatConfig.setClientActions(null)
        ZohoLiveChat.ChatConfig.setActionHandler(null)
        ActionCache.setActions(null)
    }

    /** Registers client actions and their handler as an app does. */
    private fun registerClientActions(vararg names: String) {
        ZohoLiveChat.ChatConfig.setClientActions(names.toList())
        // The handler only records the target and listener and never answers, so a tapped action
        // keeps waiting until the test calls onSuccess or onFailure on the stored listener.
        ZohoLiveChat.ChatConfig.setActionHandler(CustomActionHandler { target, listener -> asked.add(target to listener) })
    }

    /**
     * Lets the bot post each card ("Card 0", "Card 1", … with its meta) in a new chat, then opens the chat at the rows of the
     * last [shown] cards (the screen ends with them).
     */
    private fun open(vararg cards: Pair<String, KClass<*>>, shown: Int = cards.size): List<View> {
        rule.pickedUpChat("ack-c")
        conversation = rule.server.getConversation("ack-c")
        // Messages are posted in argument order with text "Card i", which is how card("Card i")
        // finds them again and why the rows come out in that order.
        cards.forEachIndexed { i, (meta, _) ->
            rule.server.postWidgetMessage(conversation.chatId, "bot-1", "text", "Card $i", JsonParser.parseString(meta).asJsonObject)
        }
        activity = Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.intent(Host.start(), conversation.chatId)).setup().get()
        val classes = cards.map { it.second }.toTypedArray()
        // The screen reads the bot's cards, which binds their rows again.
        Host.waitFor { cardRows(*classes).size >= shown && cards.indices.all { card("Card $it").isRead == true } }
        rows()
        // Only the last shown rows are returned: with six cards and shown = 3, this gives the rows
        // of cards 3, 4 and 5.
        return cardRows(*classes).takeLast(shown)
    }

    private fun rows(): List<RecyclerView.ViewHolder> = Host.rows(activity)

    /** The rows of the cards, in order. */
    private fun cardRows(vararg classes: KClass<*>): List<View> = rows().filter { row -> classes.any { it.isInstance(row) } }.map { it.itemView }

    /**
     * card blocks on the first emission of the chat's message flow and takes the first message
     * whose text matches exactly; it throws if no message has that text.
     */
    private fun card(text: String): Message = runBlocking { MessagesRepository.getInstance(activity.application).getMessages(conversation.chatId).first() }
        .first { it.message == text }

    /**
     * idleFor moves the main looper's clock forward by ms and runs every task that falls due, so
     * tests use it as simulated time for delays and timeouts.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * nextStartedActivity removes the intent it returns, so each call checks one new start; it
     * gives null if nothing was started since the last call.
     */
    private fun opened(): String? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.dataString

    private fun <T : View> View.find(id: Int): T = findViewById(id)

    /** The rows a list shows. */
    private fun RecyclerView.items(): List<View> = (0 until childCount).map { getChildAt(it) }

    private fun RecyclerView.texts(id: Int): List<String> = items().map { it.find<TextView>(id).text.toString() }

    @Test
    fun aCardOpensItsLinksItsUrlActionAndItsImage() {
        val row = open("""{"displayCard":{"image":"https://example.com/card.png",
            "links":[{"text":"Docs","url":"https://example.com/docs"},{"url":"https://example.com/raw"}],
            "actions":[{"type":"url","label":"Visit","link":"https://example.com/visit"}]}}""" to DisplayCardHolder::class)[0]
        val links = row.find<RecyclerView>(R.id.E2)
        // The second link has no text, so its URL is shown in its place.
        assertEquals(listOf("Docs", "https://example.com/raw"), links.texts(R.id.A2))
        links.items()[0].find<View>(R.id.z2).performClick()
        assertEquals("https://example.com/docs", opened())

        val actions = row.find<RecyclerView>(R.id.B2)
        assertEquals(listOf("Visit"), actions.texts(R.id.c1))
        actions.items()[0].find<View>(R.id.g1).performClick()
        assertEquals("https://example.com/visit", opened())

        row.find<View>(R.id.F1).performClick()
        assertEquals("https://example.com/card.png", opened())
    }

    @Test
    fun eachCarouselCardActsOnItsOwnElementAndTheButtonRowsLineUp() {
        val row = open("""{"displayCard":{"elements":[
            {"id":"e1","title":"Red","image":"https://example.com/red.png","actions":[{"type":"url","label":"Buy red","link":"https://example.com/red"}]},
            {"id":"e2","title":"Blue","image":"https://example.com/blue.png","actions":[{"type":"url","label":"Buy blue","link":"https://example.com/blue"},
                {"type":"url","label":"Compare","link":"https://example.com/compare"}]}]}}""" to DisplayCardHolder2::class)[0]
        val elements = row.find<RecyclerView>(R.id.H1)
        // The card with fewer buttons starts with a blank row, so both cards show two.
        val red = elements.items()[0].find<RecyclerView>(R.id.f1)
        assertEquals(listOf("", "Buy red"), red.texts(R.id.c1))
        red.items()[1].find<View>(R.id.g1).performClick()
        assertEquals("https://example.com/red", opened())

        // The second element is not a child until it is scrolled into view and laid out, which the
        // short idle allows.
        elements.scrollToPosition(1)
        idle(20)
        val blue = elements.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals(listOf("Buy blue", "Compare"), blue.find<RecyclerView>(R.id.f1).texts(R.id.c1))
        blue.find<View>(R.id.F1).performClick()
        assertEquals("https://example.com/blue.png", opened())
    }

    @Test
    fun thePagedCarouselsActionGoesWithTheElementInView() {
        registerClientActions("choose")
        val row = open("""{"displayCard":{"title":"Plans","elements":[{"id":"p1","image":"https://example.com/one.png"},{"id":"p2","image":"https://example.com/two.png"}],
            "actions":[{"type":"client_action","label":"Choose","name":"choose-plan","clientActionName":"choose"}]}}""" to DisplayCardViewHolder::class)[0]
        assertEquals("Plans", row.find<TextView>(R.id.title).text.toString())
        val elements = row.find<RecyclerView>(R.id.recyclerview)
        // A smooth scroll is animated, so a full second of looper time passes before the second
        // page counts as the one in view.
        elements.smoothScrollToPosition(1)
        idle(1000)
        elements.findViewHolderForAdapterPosition(1)!!.itemView.find<View>(R.id.imageView).performClick()
        assertEquals("https://example.com/two.png", opened())

        val actions = row.find<RecyclerView>(R.id.actionsrecycler)
        actions.items()[0].find<View>(R.id.optionlayout).performClick()
        // single also checks that the tap produced exactly one request.
        val (target, listener) = asked.single()
        // The element id is p2 because the second page was in view when the action was tapped.
        assertEquals(listOf("p2", "choose-plan", "Choose", "choose"), listOf(target.elementId, target.name, target.label, target.clientActionName))
        listener.onSuccess("Plan chosen")
        idle(20)
        // The text passed to onSuccess replaces the button's label.
        assertEquals("Plan chosen", actions.texts(R.id.optiontxt).single())
    }

    @Test
    fun tappingARelatedArticleOpensItOnTheArticleScreen() {
        // Each article is an object mapping its id to its title; tapping index 1 should open
        // "a-2".
        val row = open("""{"displayCard":{"description":"Some help:","articles":[{"a-1":"Reset a password"},{"a-2":"Change the plan"}]}}""" to DisplayCardHolder3::class)[0]
        assertEquals("Some help:", row.find<TextView>(R.id.r1).text.toString())
        val articles = row.find<RecyclerView>(R.id.k1)
        assertEquals(listOf("Reset a password", "Change the plan"), articles.texts(R.id.j1))
        articles.items()[1].performClick()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ArticlesActivity::class.java.name, started.component!!.className)
        assertEquals("a-2", started.getStringExtra(ArticlesActivity.EXTRA_ARTICLE_ID))
    }

    @Test
    fun aVideoPreviewShowsItsSiteTitleThumbnailAndPlayMarkAndOpensTheVideo() {
        val row = open("""{"displayCard":{"type":"Video","url":"https://videos.example.com/watch/1",
            "linkInfo":{"thumbnailUrl":"https://example.com/thumb.png","title":"A short talk","favIconLink":"https://example.com/fav.png"}}}""" to DisplayCardViewHolder2::class)[0]
        // Without a provider name the site's host stands in.
        assertEquals("videos.example.com", row.find<TextView>(R.id.s3).text.toString())
        assertEquals("A short talk", row.find<TextView>(R.id.u3).text.toString())
        // All five views with these ids must be visible for a video preview.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE),
            listOf(R.id.r3, R.id.v3, R.id.q3, R.id.F1, R.id.v5).map { row.find<View>(it).visibility })
        row.find<View>(R.id.F1).performClick()
        assertEquals("https://videos.example.com/watch/1", opened())
    }

    @Test
    fun aClientActionWaitsForTheAppsAnswerOrTimesOut() {
        registerClientActions("pay", "refund", "track")
        val row = open("""{"displayCard":{"actions":[{"type":"client_action","label":"Pay","name":"p","clientActionName":"pay"},
            {"type":"client_action","label":"Other","name":"o","clientActionName":"unknown"},
            {"type":"client_action","label":"Refund","name":"r","clientActionName":"refund"},
            {"type":"client_action","label":"Track","name":"t","clientActionName":"track"}]}}""" to DisplayCardHolder::class)[0]
        val actions = row.find<RecyclerView>(R.id.B2)
        // The action named "unknown" is not registered, so it is left out and the indices are 0
        // Pay, 1 Refund, 2 Track.
        assertEquals(listOf("Pay", "Refund", "Track"), actions.texts(R.id.c1))
        fun button(i: Int) = actions.items()[i]
        fun shows(i: Int): Pair<Int, Int> = button(i).find<View>(R.id.c1).visibility to button(i).find<View>(R.id.d1).visibility

        // Tapping index 2 asks for "track".
        button(2).find<View>(R.id.g1).performClick()
        // After 29 s the button still shows the waiting view; by 31 s the timeout has fired and
        // the label turns red.
        idle(29_000)
        assertEquals(View.GONE to View.VISIBLE, shows(2))
        idle(2_000)
        assertEquals("Timed out", button(2).find<TextView>(R.id.c1).text.toString())
        assertEquals(Color.RED, button(2).find<TextView>(R.id.c1).currentTextColor)

        button(0).find<View>(R.id.g1).performClick()
        idle(20)
        assertEquals(View.GONE to View.VISIBLE, shows(0))
        // Requests are recorded in tap order, so asked[0] is Track and asked[1] is Pay.
        assertEquals(listOf("Track" to "track", "Pay" to "pay"), asked.map { it.first.label to it.first.clientActionName })
        // A second tap while the action runs asks nothing more; the wait outlives a rebind.
        button(0).find<View>(R.id.g1).performClick()
        activity.adapter.notifyDataSetChanged()
        idle(20)
        assertEquals(2, asked.size)
        assertEquals(View.GONE to View.VISIBLE, shows(0))
        asked[1].second.onSuccess("Paid")
        idle(20)
        assertEquals("Paid", button(0).find<TextView>(R.id.c1).text.toString())
        // A success answer shows in green, while a timeout shows in red.
        assertEquals(Color.GREEN, button(0).find<TextView>(R.id.c1).currentTextColor)

        // Index 1 is Refund, so its request is asked[2]; a failure answer replaces the label with
        // the given message.
        button(1).find<View>(R.id.g1).performClick()
        asked[2].second.onFailure("Declined")
        idle(20)
        assertEquals("Declined", button(1).find<TextView>(R.id.c1).text.toString())
    }

    @Test
    fun aRetriedClientActionIsNotTimedOutByTheFirstTrysCountdown() {
        registerClientActions("pay")
        val row = open("""{"displayCard":{"description":"Your order","actions":[{"type":"client_action","label":"Pay","name":"p","clientActionName":"pay"}]}}""" to DisplayCardHolder3::class)[0]
        val actions = row.find<RecyclerView>(R.id.B2)
        fun button() = actions.items()[0]
        button().find<View>(R.id.g1).performClick()
        // The first tap is answered at 5 s, and the retry starts about 20 ms later. Idling 26 s
        // puts the clock about 31 s after the first tap but only about 26 s after the retry, so
        // only the retry's own countdown decides the result.
        idle(5_000)
        asked[0].second.onSuccess("Paid")
        idle(20)
        assertEquals("Paid", button().find<TextView>(R.id.c1).text.toString())
        button().find<View>(R.id.g1).performClick()
        // The first try's countdown would have ended now; the retry still waits for the app.
        idle(26_000)
        assertEquals(View.GONE to View.VISIBLE, button().find<View>(R.id.c1).visibility to button().find<View>(R.id.d1).visibility)
    }

    @Test
    fun aCardSendsATappedSuggestionAndALocationOpensItsMap() {
        // A map activity that handles https VIEW intents is registered so that the location click
        // has an activity to start.
        val maps = ComponentName("org.example.maps", "org.example.maps.MapActivity")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            addActivityIfNotPresent(maps)
            addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        }
        val (suggestions, location) = open(
            """{"displayCard":{"image":"https://example.com/menu.png","phrases":[{"text":"Pizza"},{"text":""},{"text":"Pasta"}]}}""" to CardViewHolder::class,
            """{"cardData":{"value":{"image":"https://example.com/map.png","latitude":12.5,"longitude":77.25}}}""" to CardMessageViewHolder::class)
        assertEquals("Card 1", location.find<TextView>(R.id.chat_card_title_id).text.toString())
        location.find<View>(R.id.chat_card_image_id).performClick()
        // The query is built from the card's text, with its space encoded as "+", followed by "@"
        // and the latitude and longitude.
        assertEquals("https://maps.google.com/maps?q=Card+1@12.5,77.25", opened())

        suggestions.find<View>(R.id.F1).performClick()
        assertEquals("https://example.com/menu.png", opened())
        val chips = suggestions.find<android.view.ViewGroup>(R.id.t7)
        // The phrase with empty text is dropped, so only two chips are shown.
        assertEquals(listOf("Pizza", "Pasta"), (0 until chips.childCount).map { chips.getChildAt(it).find<TextView>(R.id.f9).text.toString() })
        chips.getChildAt(1).find<View>(R.id.g9).performClick()
        // rows() runs inside the wait so the screen keeps working while the server's record of
        // texts sent by the visitor is polled until it ends with "Pasta".
        Host.waitFor { rows(); conversation.messages.filter { it.senderId == conversation.visitorWmsId }.map { it.text } == listOf("Hi", "Pasta") }
    }

    @Test
    fun aRecycledCardRowShowsNothingOfTheCardBefore() {
        // Cards 0 to 2 give their messages to the rows of cards 3 to 5, which the screen shows.
        val (full, carousel, video) = open(
            """{"displayCard":{}}""" to DisplayCardHolder::class,
            """{"displayCard":{"elements":[{"id":"e2","actions":[{"type":"url","label":"C","link":"https://example.com/c"}]}]}}""" to DisplayCardHolder2::class,
            """{"displayCard":{"type":"WidgetImage"}}""" to DisplayCardViewHolder2::class,
            """{"displayCard":{"links":[{"text":"Docs","url":"https://example.com/docs"}],"actions":[{"type":"url","label":"Visit","link":"https://example.com/v"}]}}""" to DisplayCardHolder::class,
            """{"displayCard":{"elements":[{"id":"e1","actions":[{"type":"url","label":"A","link":"https://example.com/a"},{"type":"url","label":"B","link":"https://example.com/b"}]}]}}""" to DisplayCardHolder2::class,
            """{"displayCard":{"type":"Video","url":"https://example.com/v1","linkInfo":{"thumbnailUrl":"https://example.com/t.png"}}}""" to DisplayCardViewHolder2::class,
            shown = 3)
        val list = activity.viewHolder.messagesList
        // bindMessage is called directly, with null as its first argument, to bind an earlier
        // card's message into an existing row, as recycling would.
        fun rebind(row: View, text: String) = (list.getChildViewHolder(row) as app.chat.ui.BaseMessageViewHolder).bindMessage(null, card(text))

        assertEquals(View.VISIBLE to View.VISIBLE, full.find<View>(R.id.E2).visibility to full.find<View>(R.id.D2).visibility)
        rebind(full, "Card 0")
        // Card 0 has no links or actions, so both views that were visible for card 3 must be
        // hidden.
        assertEquals(View.GONE to View.GONE, full.find<View>(R.id.E2).visibility to full.find<View>(R.id.D2).visibility)
        rebind(carousel, "Card 1")
        idle(20)
        // Card 1's single element has one action, so only "C" shows, with no blank row left over
        // from card 4's two actions.
        assertEquals(listOf("C"), carousel.find<RecyclerView>(R.id.H1).items()[0].find<RecyclerView>(R.id.f1).texts(R.id.c1))
        rebind(video, "Card 2")
        // Card 2 is a WidgetImage card with no link info, so the view shown for card 5's video is
        // hidden after rebinding.
        assertEquals(View.GONE, video.find<View>(R.id.F1).visibility)
    }
}
