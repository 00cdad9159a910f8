package com.zoho.livechat.android.ui.activities

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chat.ui.ActionButtonViewHolder
import app.chat.ui.ChatStatusHolder
import app.chat.ui.FeedbackCardViewHolder
import app.chat.ui.LoadMoreViewHolder
import app.chat.ui.MessageViewHolder
import app.chat.ui.TypingIndicatorHolder
import app.connection.PexConnection
import app.conversations.ConversationsRepository
import app.messages.MessagesRepository
import com.zoho.livechat.android.Host
import com.zoho.livechat.android.LiveChatId
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ServerRule
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.DatabaseUtility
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
        val application = rule.start()
        messages = MessagesRepository.getInstance(application)
        visitor = SettingsStore.getInstance(application).getVisitorWmsId()!!
        ChatHelper.clearPendingConversation()
    }

    private fun open(chatId: String?): ChatActivity =
        Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.intent(Host.start(), chatId)).setup().get()

    private fun waitForRows(activity: ChatActivity, condition: (List<RecyclerView.ViewHolder>) -> Boolean): List<RecyclerView.ViewHolder> {
        Host.waitFor { condition(Host.rows(activity)) }
        return Host.rows(activity)
    }

    private fun save(message: Message) = runBlocking { messages.saveMessage(message, false) }

    private fun text(id: String, sender: String, time: Long, meta: Message.Meta? = null) =
        Message(chatId = "chat-1", id = id, messageType = Message.MessageType.Text, message = "text $id", sender = sender, serverTime = time, meta = meta)

    private fun localChat(status: Int) = DatabaseUtility.syncConversation(SalesIQChat("ack-1", "chat-1", status))

    @Test
    fun openingAChatShowsItsMessagesEachInItsRow() {
        localChat(2)
        save(text("m1", visitor, 1000).copy(status = Message.Status.Sent))
        save(text("m2", "operator-1", 2000))
        save(Message(chatId = "chat-1", id = "f1", messageType = Message.MessageType.Feedback, sender = "operator-1", serverTime = 3000))
        save(Message(chatId = "chat-1", id = "t1", messageType = Message.MessageType.Text, sender = "operator-1", isTyping = true, serverTime = 4000))
        // The typing dots pulse without end; frames run only as the test advances the clock.
        ShadowChoreographer.setPaused(true)

        val rows = waitForRows(open("chat-1")) { it.size == 5 }

        assertEquals(
            listOf(MessageViewHolder::class, MessageViewHolder::class, FeedbackCardViewHolder::class, TypingIndicatorHolder::class, ChatStatusHolder::class),
            rows.map { it::class },
        )
        val visitorRow = rows[0].itemView
        assertEquals("text m1", visitorRow.findViewById<TextView>(LiveChatId.siq_msg_text).text.toString())
        assertEquals(View.VISIBLE, visitorRow.findViewById<View>(LiveChatId.siq_message_status_icon).visibility)
        assertEquals(View.GONE, rows[1].itemView.findViewById<View>(LiveChatId.siq_message_status_icon).visibility)
        assertTrue(rows[1].itemView.findViewById<TextView>(LiveChatId.siq_message_timetextview).text.isNotEmpty())
        assertEquals(View.VISIBLE, rows[4].itemView.findViewById<View>(R.id.y6).visibility)
    }

    @Test
    fun theActionButtonShowsOnlyOnTheLastMessageOfAnEndedChatThatHidesTheInput() {
        localChat(7)
        val hide = Message.Meta(hideInput = true)
        save(text("m1", "bot", 1000, hide))
        save(text("m2", "bot", 2000, hide))

        val activity = open("chat-1")
        val rows = waitForRows(activity) { it.size == 3 }

        assertEquals(listOf(ActionButtonViewHolder::class, ActionButtonViewHolder::class, ChatStatusHolder::class), rows.map { it::class })
        assertEquals(View.GONE, rows[0].itemView.findViewById<View>(R.id.y6).visibility)
        val button = rows[1].itemView.findViewById<TextView>(R.id.y6)
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals(View.GONE, rows[2].itemView.findViewById<View>(R.id.y6).visibility)

        button.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, started.component!!.className)
        assertNull(started.getStringExtra(ChatActivity.EXTRA_CHAT_ID))
    }

    @Test
    fun theStatusActionEndsTheChatAndLongPressCopiesAMessage() {
        localChat(2)
        save(text("m1", "operator-1", 1000))
        val activity = open("chat-1")
        val rows = waitForRows(activity) { it.size == 2 }

        rows[0].itemView.findViewById<TextView>(LiveChatId.siq_msg_text).performLongClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("text m1", clipboard.primaryClip!!.getItemAt(0).text.toString())

        rows[1].itemView.findViewById<View>(R.id.y6).performClick()
        Host.waitFor { LiveChatUtil.getChat("chat-1")!!.status == ChatActivity.STATUS_CLOSED }
        waitForRows(activity) { (it.last() as ChatStatusHolder).itemView.findViewById<View>(R.id.y6).visibility == View.GONE }
    }

    @Test
    fun ratingTheFeedbackCardStoresTheRating() {
        localChat(7)
        save(Message(chatId = "chat-1", id = "f1", messageType = Message.MessageType.Feedback, sender = "operator-1", serverTime = 1000,
            attachment = Message.Attachment(rating = 1)))
        val activity = open("chat-1")
        val card = waitForRows(activity) { it.size == 2 }[0].itemView

        card.findViewById<View>(R.id.feedback_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2)

        val rated = waitForRows(activity) { rows -> rows[0].itemView.findViewById<TextView>(R.id.rating_message).text.contains("Good") }
        assertEquals(3, runBlocking { messages.getMessage("chat-1", "f1", null).data!!.attachment!!.rating })
        assertEquals(View.GONE, rated[0].itemView.findViewById<View>(R.id.feedback_request).visibility)
    }

    @Test
    fun typedMessagesStartTheConversationThenGoToIt() {
        val activity = open(null)
        activity.viewHolder.actionLayout.performClick()
        assertTrue(rule.server.conversationKeys.isEmpty())

        activity.viewHolder.inputField.setText("Hello")
        activity.viewHolder.actionLayout.performClick()
        Host.waitFor { Host.rows(activity).isNotEmpty() && rule.server.conversationKeys.isNotEmpty() }
        val conversation = rule.server.getConversation(rule.server.conversationKeys[0])
        assertEquals("Hello", conversation.messages[0].text)
        waitForRows(activity) { it.size == 2 && it[0] is MessageViewHolder && LiveChatUtil.getChat(conversation.chatId) != null }
        assertEquals(Message.Status.Sent, runBlocking { messages.getMessages(conversation.chatId).first()[0].status })

        activity.viewHolder.inputField.setText("Order 1042")
        activity.viewHolder.actionLayout.performClick()
        Host.waitFor { Host.rows(activity); conversation.messages.size == 2 }
        assertEquals("Order 1042", conversation.messages[1].text)
        Host.waitFor { Host.rows(activity); runBlocking { messages.getMessages(conversation.chatId).first() }.all { it.status == Message.Status.Sent } }
    }

    @Test
    fun loadMoreFetchesTheOlderMessages() = runBlocking {
        DatabaseUtility.syncConversation(SalesIQChat("ack-9", "temp_chid", 0))
        messages.saveMessage(Message(acknowledgementKey = "ack-9", chatId = "temp_chid", id = "q9", messageType = Message.MessageType.Question, message = "Hi", serverTime = 1), false)
        ConversationsRepository.getInstance(Host.start()).startConversation("ack-9", "ack-9", false, false, null, null, null)
        val conversation = rule.server.getConversation("ack-9")
        PexConnection.disconnect()  // the older messages come from the server's history only
        repeat(120) { rule.server.postOperatorMessage(conversation.chatId, "operator-1", "Olga", "Message $it") }

        val activity = open(conversation.chatId)
        Host.waitFor { Host.rows(activity); activity.adapter.itemCount == 101 }
        activity.viewHolder.messagesList.scrollToPosition(0)
        val first = waitForRows(activity) { it.firstOrNull() is LoadMoreViewHolder }
        assertEquals(99, messages.getMessages(conversation.chatId).first().size)

        first[0].itemView.findViewById<View>(LiveChatId.text_load_more).performClick()
        Host.waitFor { Host.rows(activity); runBlocking { messages.getMessages(conversation.chatId).first().size } == 121 }
    }
}
