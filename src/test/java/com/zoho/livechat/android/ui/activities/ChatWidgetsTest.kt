package com.zoho.livechat.android.ui.activities

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chat.ui.InputNameHolder
import app.conversations.ConversationsRepository
import app.messages.MessagesRepository
import chatserver.ChatServer
import com.google.gson.JsonParser
import com.zoho.livechat.android.Host
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ServerRule
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.DatabaseUtility
import com.zoho.livechat.android.utils.ChatHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The widget rows of the chat: a bot asks, the visitor answers in the row, the answer goes out as the reply. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class ChatWidgetsTest {

    @get:Rule
    val rule = ServerRule()

    private lateinit var conversation: ChatServer.Conversation
    private lateinit var activity: ChatActivity

    /** Starts a conversation, lets the bot post the widget, and opens the chat at it. */
    private fun openWidget(type: String, meta: String, text: String = "Question"): RecyclerView.ViewHolder {
        val application = rule.start()
        ChatHelper.clearPendingConversation()
        DatabaseUtility.syncConversation(SalesIQChat("ack-w", "temp_chid", 0))
        runBlocking {
            MessagesRepository.getInstance(application).saveMessage(
                Message(acknowledgementKey = "ack-w", chatId = "temp_chid", id = "q1", messageType = Message.MessageType.Question, message = "Hi", serverTime = 1), false)
            ConversationsRepository.getInstance(application).startConversation("ack-w", "ack-w", false, false, null, null, null)
        }
        conversation = rule.server.getConversation("ack-w")
        rule.server.postWidgetMessage(conversation.chatId, "bot-1", type, text, JsonParser.parseString(meta).asJsonObject)
        runBlocking { ConversationsRepository.getInstance(application).updateConversationStatus(conversation.chatId, 2) }
        activity = Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.intent(application, conversation.chatId)).setup().get()
        return widgetRow()
    }

    private fun rows(): List<RecyclerView.ViewHolder> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        val list = activity.viewHolder.messagesList
        return (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }
    }

    /** The row before the status row, once the bot's message is there. */
    private fun widgetRow(): RecyclerView.ViewHolder {
        Host.waitFor { rows().size >= 3 }
        return rows().let { it[it.size - 2] }
    }

    /** The visitor's replies as the server got them. */
    private fun replies(): List<String> = conversation.messages.filter { it.senderId == conversation.visitorWmsId }.map { it.text }.drop(1)

    private fun waitForReply(text: String) = Host.waitFor { rows(); replies() == listOf(text) }

    @Test
    fun aNameIsSentAsTheReplyButABlankOneIsNot() {
        val row = openWidget("widget_input_name", """{"inputCard":{"type":"WidgetInputName","placeholder":"Your name"}}""")
        assertEquals(InputNameHolder::class, row::class)
        val field = row.itemView.findViewById<EditText>(R.id.Q1)
        assertEquals("Your name", field.hint.toString())

        field.setText("   ")
        row.itemView.findViewById<View>(R.id.a2).performClick()
        assertEquals("Please enter your name", row.itemView.findViewById<TextView>(R.id.P1).text.toString())

        field.setText(" Ann ")
        row.itemView.findViewById<View>(R.id.a2).performClick()
        waitForReply("Ann")
        Host.waitFor { rows().first { it is InputNameHolder }.itemView.findViewById<View>(R.id.R1).visibility == View.GONE }
    }
}
