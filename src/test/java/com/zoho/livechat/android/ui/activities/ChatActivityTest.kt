/*
 * Exercises ChatActivity against the test chat server. Each test creates a chat through the
 * ServerRule helpers or by typing, opens the screen, then waits on the adapter's view holders, the
 * local MessagesRepository and the server's conversation record. setUp opens the live session and
 * reads the visitor id that marks the visitor's own messages. chat() and text() build saved
 * messages whose serverTime follows the server's last message, so they sort after it. stored() and
 * the repository reads take the first emission of the message flow as a snapshot.
 */
package com.zoho.livechat.android.ui.activities

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chat.ui.ActionButtonViewHolder
import app.chat.ui.ChatStatusHolder
import app.chat.ui.FeedbackCardViewHolder
import app.chat.ui.LoadMoreViewHolder
import app.chat.ui.MessageViewHolder
import app.chat.ui.TypingIndicatorHolder
import app.connection.PexConnection
import app.messages.MessagesRepository
import com.zoho.livechat.android.Host
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ServerRule
import com.zoho.livechat.android.pickedUpChat
import com.zoho.livechat.android.startedChat
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.ChatHelper
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowChoreographer
import preferences.SettingsStore

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class ChatActivityTest {

    @get:Rule
    val rule = ServerRule()

    private lateinit var messages: MessagesRepository
    private lateinit var visitor: String

    @Before
    fun setUp() {
        // Blocks until the live session is open, so chats made later in the test go over an open
        // connection.
        val application = rule.start()
        messages = MessagesRepository.getInstance(application)
        visitor = SettingsStore.getInstance(application).getVisitorWmsId()!!
        ChatHelper.clearPendingConversation()
    }

    /**
     * Host.start() supplies the context for the intent; a null chatId opens the screen for a new
     * conversation.
     */
    private fun open(chatId: String?): ChatActivity =
        Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.intent(Host.start(), chatId)).setup().get()

    /**
     * The condition sees a fresh Host.rows list on each check, and the rows are read once more
     * after the wait, so the caller gets them as they stand at that point.
     */
    private fun waitForRows(activity: ChatActivity, condition: (List<RecyclerView.ViewHolder>) -> Boolean): List<RecyclerView.ViewHolder> {
        Host.waitFor { condition(Host.rows(activity)) }
        return Host.rows(activity)
    }

    /**
     * saveMessage suspends, so runBlocking holds the test until the write completes.
     */
    private fun save(message: Message) = runBlocking { messages.saveMessage(message, false) }

    /** A chat the operator picked up, and with ended, then ended; messages saved after that go last. */
    private fun chat(ended: Boolean = false): String {
        // The server conversation keyed "ack-1" is the one whose last serverTime is read below.
        val chatId = rule.pickedUpChat("ack-1")
        // With ended set, the wait ensures the local record is STATUS_CLOSED before any message is
        // saved into the chat.
        if (ended) {
            rule.server.endConversation(chatId, "operator-1", "Olga")
            Host.waitFor { LiveChatUtil.getChat(chatId)!!.status == ChatActivity.STATUS_CLOSED }
        }
        // text() increments time before using it, so with a last server time T the saved messages
        // get T+1, T+2 and so on, after everything the server sent.
        time = rule.server.getConversation("ack-1").messages.last().serverTime
        return chatId
    }

    /**
     * Starts at 0; every test that calls text() runs chat() first, which sets it.
     */
    private var time = 0L

    /**
     * The message text is "text " plus the id, so id "m1" gives "text m1", which the assertions
     * match.
     */
    private fun text(chatId: String, id: String, sender: String, meta: Message.Meta? = null) =
        Message(chatId = chatId, id = id, messageType = Message.MessageType.Text, message = "text $id", sender = sender, serverTime = ++time, meta = meta)

    @Test
    fun openingAChatShowsItsMessagesEachInItsRow() {
        val chatId = chat()
        save(text(chatId, "m1", visitor).copy(status = Message.Status.Sent))
        save(text(chatId, "m2", "operator-1"))
        save(Message(chatId = chatId, id = "f1", messageType = Message.MessageType.Feedback, sender = "operator-1", serverTime = ++time))
        // isTyping makes this saved message show as the typing indicator row, as the class list
        // below expects.
        save(Message(chatId = chatId, id = "t1", messageType = Message.MessageType.Text, sender = "operator-1", isTyping = true, serverTime = ++time))
        // The typing dots pulse without end; frames run only as the test advances the clock.
        ShadowChoreographer.setPaused(true)

        // The question and the operator's joining come first.
        val rows = waitForRows(open(chatId)) { it.size == 7 }.drop(2)

        // Of the seven rows, the five kept are the two texts, the feedback card, the typing
        // indicator and the status row, which comes last.
        assertEquals(
            listOf(MessageViewHolder::class, MessageViewHolder::class, FeedbackCardViewHolder::class, TypingIndicatorHolder::class, ChatStatusHolder::class),
            rows.map { it::class },
        )
        val visitorRow = rows[0].itemView
        assertEquals("text m1", visitorRow.findViewById<TextView>(R.id.siq_msg_text).text.toString())
        // The visitor's own Sent text shows its status icon; the operator's text hides it but
        // still shows a time.
        assertEquals(View.VISIBLE, visitorRow.findViewById<View>(R.id.siq_message_status_icon).visibility)
        assertEquals(View.GONE, rows[1].itemView.findViewById<View>(R.id.siq_message_status_icon).visibility)
        assertTrue(rows[1].itemView.findViewById<TextView>(R.id.siq_message_timetextview).text.isNotEmpty())
        assertEquals(View.VISIBLE, rows[4].itemView.findViewById<View>(R.id.y6).visibility)
    }

    @Test
    fun theBotsTypingDotsRestOnceTheirRowIsBoundAgainAndStopped() {
        val chatId = chat()
        // The dots pulse without end; frames run only as the test advances the clock.
        ShadowChoreographer.setPaused(true)
        val activity = open(chatId)
        // The bot's message is preceded by its typing indicator, which the wait picks out by
        // class.
        rule.server.postBotMessage(chatId, "bot-1", "One moment.", 30)
        val typing = waitForRows(activity) { rows -> rows.any { it is TypingIndicatorHolder } }.first { it is TypingIndicatorHolder } as TypingIndicatorHolder

        // idleFor moves the main looper's clock by millis and runs what falls due, the only way
        // animation frames advance while the choreographer is paused.
        fun run(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))
        run(200)
        // Bound again while the dots pulse (as when the list changes), then stopped: they rest from then on.
        activity.adapter.bindViewHolder(typing, typing.bindingAdapterPosition)
        run(200)
        typing.resetAnimation()
        val dots = listOf(R.id.salesiq_typing_indicator_dot_1, R.id.salesiq_typing_indicator_dot_2, R.id.salesiq_typing_indicator_dot_3)
        // Twenty steps of 50 ms span one second; each reads scaleX of the three dots, 60 samples,
        // and all of them must equal 1f.
        val scales = (1..20).flatMap { run(50); dots.map { typing.itemView.findViewById<View>(it).scaleX } }
        assertEquals(listOf(1f), scales.distinct())
    }

    @Test
    fun theActionButtonShowsOnlyOnTheLastMessageOfAnEndedChatThatHidesTheInput() {
        val chatId = chat(ended = true)
        val hide = Message.Meta(hideInput = true)
        // Both bot texts carry hideInput in a chat that is already closed.
        save(text(chatId, "m1", "bot", hide))
        save(text(chatId, "m2", "bot", hide))

        val activity = open(chatId)
        // An ended chat has no status row.
        val rows = waitForRows(activity) { it.size == 5 && it.last() is ActionButtonViewHolder }.takeLast(2)

        // Both messages get an ActionButtonViewHolder, but only m2, the last message, has its y6
        // view showing.
        assertEquals(listOf(ActionButtonViewHolder::class, ActionButtonViewHolder::class), rows.map { it::class })
        assertEquals(View.GONE, rows[0].itemView.findViewById<View>(R.id.y6).visibility)
        val button = rows[1].itemView.findViewById<TextView>(R.id.y6)
        assertEquals(View.VISIBLE, button.visibility)

        // The click starts ChatActivity without EXTRA_CHAT_ID, the same form open(null) uses for a
        // new conversation.
        button.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, started.component!!.className)
        assertNull(started.getStringExtra(ChatActivity.EXTRA_CHAT_ID))
    }

    @Test
    fun endChatShowsOnceTheOperatorPicksTheChatUpAndEndsItOnTheServer() {
        val activity = open(null)
        type(activity, "Hello")
        // getChatFromConvID can return null until the chat is stored locally, hence the ?. before
        // visitorid.
        Host.waitFor { Host.rows(activity); rule.server.conversationKeys.isNotEmpty() && LiveChatUtil.getChatFromConvID(rule.server.conversationKeys[0])?.visitorid != null }
        val conversation = rule.server.getConversation(rule.server.conversationKeys[0])
        // Gives null unless the last row is a ChatStatusHolder, so a missing status row fails at
        // the !! below.
        fun endChat(rows: List<RecyclerView.ViewHolder>) = (rows.last() as? ChatStatusHolder)?.itemView?.findViewById<View>(R.id.y6)
        assertEquals(View.GONE, endChat(waitForRows(activity) { it.last() is ChatStatusHolder })!!.visibility)

        rule.server.acceptChat(conversation.chatId, "operator-1", "Olga")
        rule.server.postOperatorMessage(conversation.chatId, "operator-1", "Olga", "text m1")
        // After the pick-up and one operator text there are four rows, rows[2] being that text.
        val rows = waitForRows(activity) { it.size == 4 && endChat(it)?.visibility == View.VISIBLE }
        // A long click on the message text copies it to the system clipboard, read back through
        // ClipboardManager.
        rows[2].itemView.findViewById<TextView>(R.id.siq_msg_text).performLongClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("text m1", clipboard.primaryClip!!.getItemAt(0).text.toString())

        endChat(rows)!!.performClick()
        // Both sides must agree: the local record is STATUS_CLOSED and the server conversation
        // reads "closed".
        Host.waitFor { LiveChatUtil.getChat(conversation.chatId)!!.status == ChatActivity.STATUS_CLOSED && conversation.status == "closed" }
        // Once closed, the chat drops its status row, as in the action-button test.
        waitForRows(activity) { it.none { row -> row is ChatStatusHolder } }
    }

    private fun type(activity: ChatActivity, text: String) {
        // Unlike StartTry.type, this does not run the main looper; each caller follows it with a
        // wait.
        activity.viewHolder.inputField.setText(text)
        activity.viewHolder.actionLayout.performClick()
    }

    /**
     * Returns the first stored message with exactly that text, or null if none is stored yet.
     */
    private fun stored(chatId: String, text: String) = runBlocking { messages.getMessages(chatId).first() }.firstOrNull { it.message == text }

    @Test
    fun theVisitorRatesTheChatWithACommentFromTheFeedbackRequest() {
        val chatId = chat(ended = true)
        val activity = open(chatId)
        rule.server.requestFeedback(chatId, "operator-1", "Olga")
        val request = waitForRows(activity) { it.lastOrNull() is FeedbackCardViewHolder }.last().itemView.findViewById<View>(R.id.feedback_request)
        assertEquals(View.VISIBLE, request.visibility)

        request.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Position 2 picks the third entry in the list; the server's rating then reads 3.
        dialog.listView.performItemClick(null, 2, 2)
        dialog.findViewById<EditText>(R.id.feedback_comment)!!.setText("Quick and helpful")
        // The positive button sends the rating and the comment together.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        val conversation = rule.server.getConversation("ack-1")
        Host.waitFor { Host.rows(activity); conversation.rating == 3 && conversation.feedback == "Quick and helpful" }
        // The rated card shows text containing "Good" and hides its feedback_request view.
        val rated = waitForRows(activity) { rows -> rows.last().itemView.findViewById<TextView>(R.id.rating_message).text.contains("Good") }
        assertEquals(View.GONE, rated.last().itemView.findViewById<View>(R.id.feedback_request).visibility)
    }

    @Test
    fun aMissedChatTakesTheNextMessageAsALeftMessageAndAnEndedOneStartsAgainWithIt() {
        val chatId = rule.startedChat("ack-1")
        val activity = open(chatId)
        // The event comes from the server with no operator fields.
        rule.server.postChatEvent(chatId, "missed", null, null)
        Host.waitFor { Host.rows(activity); LiveChatUtil.getChat(chatId)!!.status == ChatActivity.STATUS_MISSED }

        type(activity, "Please call me back.")
        val conversation = rule.server.getConversation("ack-1")
        // Typed into a missed chat, the text lands as the single entry of the server's
        // leftMessages and is stored locally as Sent.
        Host.waitFor { Host.rows(activity); conversation.leftMessages == listOf("Please call me back.") && stored(chatId, "Please call me back.")?.status == Message.Status.Sent }
        val missed = activity.getString(R.string.missed_chat)
        waitForRows(activity) { rows -> rows.any { it.itemView.findViewById<TextView>(R.id.siq_msg_text)?.text?.toString() == missed } }

        rule.server.endConversation(chatId, "operator-1", "Olga")
        Host.waitFor { Host.rows(activity); LiveChatUtil.getChat(chatId)!!.status == ChatActivity.STATUS_CLOSED }
        // Typing into the closed chat starts a new one: the server keeps the key "ack-1" but gives
        // it a new chatId, and the text is stored under that id.
        type(activity, "Hello again")
        Host.waitFor { Host.rows(activity); rule.server.getConversation("ack-1").messages.any { it.text == "Hello again" } }
        val restarted = rule.server.getConversation("ack-1")
        assertTrue(restarted.chatId != chatId)
        Host.waitFor { Host.rows(activity); stored(restarted.chatId, "Hello again")?.status == Message.Status.Sent }
    }

    @Test
    fun aFailedTextGoesAgainOnATapOfItsFailureIcon() {
        val chatId = rule.startedChat("ack-1")
        val activity = open(chatId)
        // With the server unavailable the send fails and the stored text is marked Failure.
        rule.server.setUnavailable(true)
        type(activity, "Are you there?")
        Host.waitFor { Host.rows(activity); stored(chatId, "Are you there?")?.status == Message.Status.Failure }
        // The server is reachable again before the retry, so the retry can succeed.
        rule.server.setUnavailable(false)

        val row = waitForRows(activity) { rows -> rows.any { it.itemView.findViewById<TextView>(R.id.siq_msg_text)?.text?.toString() == "Are you there?" } }
            .first { it.itemView.findViewById<TextView>(R.id.siq_msg_text)?.text?.toString() == "Are you there?" }
        // Tapping the status icon sends the same text again: its stored status becomes Sent and
        // the server conversation now holds it.
        row.itemView.findViewById<View>(R.id.siq_message_status_icon).performClick()
        Host.waitFor { Host.rows(activity); stored(chatId, "Are you there?")?.status == Message.Status.Sent }
        assertTrue(rule.server.getConversation("ack-1").messages.any { it.text == "Are you there?" })
    }

    @Test
    fun typedMessagesStartTheConversationThenGoToIt() {
        val activity = open(null)
        // A tap with an empty input creates no conversation on the server.
        activity.viewHolder.actionLayout.performClick()
        assertTrue(rule.server.conversationKeys.isEmpty())

        type(activity, "Hello")
        Host.waitFor { Host.rows(activity).isNotEmpty() && rule.server.conversationKeys.isNotEmpty() }
        val conversation = rule.server.getConversation(rule.server.conversationKeys[0])
        assertEquals("Hello", conversation.messages[0].text)
        // Two rows, the first being the visitor's own MessageViewHolder, and the chat is stored
        // locally.
        waitForRows(activity) { it.size == 2 && it[0] is MessageViewHolder && LiveChatUtil.getChat(conversation.chatId) != null }
        assertEquals(Message.Status.Sent, runBlocking { messages.getMessages(conversation.chatId).first()[0].status })

        type(activity, "Order 1042")
        // The second text joins the same server conversation instead of opening a new one.
        Host.waitFor { Host.rows(activity); conversation.messages.size == 2 }
        assertEquals("Order 1042", conversation.messages[1].text)
        Host.waitFor { Host.rows(activity); runBlocking { messages.getMessages(conversation.chatId).first() }.all { it.status == Message.Status.Sent } }
    }

    @Test
    fun openingTheChatReadsTheOperatorsMessagesAndTheHostAppHearsTheUnreadCount() {
        val heard = mutableListOf<Int>()
        // Registered before any messages, so every UNREAD_COUNT broadcast on EVENT_ACTION is
        // caught; one missing its count is recorded as -1.
        LocalBroadcastManager.getInstance(Host.start()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.getStringExtra("event") == "UNREAD_COUNT") heard.add(intent.getIntExtra("count", -1))
            }
        }, IntentFilter(LiveChatUtil.EVENT_ACTION))
        val chatId = rule.startedChat("ack-1")
        // postOperatorMessage returns the server's message records, whose read flags are checked
        // at the end.
        val sent = listOf("Hello!", "Are you there?").map { rule.server.postOperatorMessage(chatId, "operator-1", "Olga", it) }
        Host.waitFor { LiveChatUtil.getChat(chatId)!!.unreadCount == 2 }

        open(chatId)
        // heard ends as 1, 2, 0: one event per arriving message, then one as opening the chat
        // clears the count.
        Host.waitFor { shadowOf(Looper.getMainLooper()).idle(); LiveChatUtil.getChat(chatId)!!.unreadCount == 0 && heard.size == 3 }
        assertEquals(listOf(1, 2, 0), heard)
        // Opening the chat also marks both messages read on the server.
        Host.waitFor { sent.all { it.read } }
    }

    @Test
    fun loadMoreFetchesTheOlderMessages() = runBlocking {
        rule.startedChat("ack-9")
        val conversation = rule.server.getConversation("ack-9")
        // With the live connection closed, the 120 messages reach the app only through the
        // server's history.
        PexConnection.disconnect()  // the older messages come from the server's history only
        repeat(120) { rule.server.postOperatorMessage(conversation.chatId, "operator-1", "Olga", "Message $it") }

        val activity = open(conversation.chatId)
        // The first page fills the adapter to 101 items while the repository holds 99 messages.
        Host.waitFor { Host.rows(activity); activity.adapter.itemCount == 101 }
        activity.viewHolder.messagesList.scrollToPosition(0)
        // Scrolling to position 0 binds the top row, a LoadMoreViewHolder.
        val first = waitForRows(activity) { it.firstOrNull() is LoadMoreViewHolder }
        assertEquals(99, messages.getMessages(conversation.chatId).first().size)

        first[0].itemView.findViewById<View>(R.id.text_load_more).performClick()
        // After the tap the repository holds 121 messages, 22 more than the first page.
        Host.waitFor { Host.rows(activity); runBlocking { messages.getMessages(conversation.chatId).first().size } == 121 }
    }
}
