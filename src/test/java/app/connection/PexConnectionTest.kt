/*
 * Robolectric tests of PexConnection against the ServerRule server. They check that it connects at
 * start and stores session values in SettingsStore, and that it stays down without the "annonid"
 * preference. They also check that server pushes reach the open chat screen and the stored
 * messages, and how it reconnects after a drop but not after hold or disconnect. The last test
 * shows that a chat-id request removes local chats and their messages when the server lacks them.
 * The client state and the server's view are checked together through connected(), since either
 * can lag the other.
 */
package app.connection

import android.os.Looper
import android.view.View
import android.widget.TextView
import app.chat.ui.MessageViewHolder
import app.chat.ui.TypingIndicatorHolder
import app.messages.MessagesRepository
import com.zoho.livechat.android.Host
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ServerRule
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.DatabaseUtility
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.ChatHelper
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import preferences.SettingsStore
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class PexConnectionTest {

    @get:Rule
    val rule = ServerRule()

    /**
     * Both sides must agree: the client state is CONNECTED and the server sees this visitor.
     */
    private fun connected(visitor: String) = PexConnection.getState() == PexConnection.ConnectionState.CONNECTED && rule.server.isConnected(visitor)

    /**
     * Moving the clock forward 20 ms on each poll lets delayed main-looper tasks run while waitFor
     * spins.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    @Test
    fun theStartConnectsAndStoresTheSessionButNotWithoutAnAnonymousId() {
        val settings = SettingsStore.getInstance(rule.start())
        val visitor = settings.getVisitorWmsId()!!

        // "stime" being set marks the stored session, after which "sid" holds the server's session
        // id.
        Host.waitFor { connected(visitor) && settings.preferences.getString("stime", null) != null }
        assertEquals("session-1", settings.preferences.getString("sid", null))

        PexConnection.disconnect()
        Host.waitFor { !rule.server.isConnected(visitor) }
        // With "annonid" removed, connect() leaves the state DISCONNECTED and the server never
        // sees the visitor after 300 ms.
        settings.preferences.edit().remove("annonid").commit()
        PexConnection.connect()
        Thread.sleep(300)
        assertEquals(PexConnection.ConnectionState.DISCONNECTED, PexConnection.getState())
        assertTrue(!rule.server.isConnected(visitor))
    }

    @Test
    fun pushesReachTheOpenChatScreen() {
        val application = rule.start()
        val visitor = SettingsStore.getInstance(application).getVisitorWmsId()!!
        Host.waitFor { connected(visitor) }
        ChatHelper.clearPendingConversation()
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.intent(application, null)).setup().get()
        activity.viewHolder.inputField.setText("Where is my order?")
        activity.viewHolder.actionLayout.performClick()
        // The send is complete once the server has a conversation and the local chat for it has a
        // visitor id.
        Host.waitFor { idle(); rule.server.conversationKeys.isNotEmpty() && LiveChatUtil.getChatFromConvID(rule.server.conversationKeys[0])?.visitorid != null }
        val chatId = rule.server.getConversation(rule.server.conversationKeys[0]).chatId
        val messages = MessagesRepository.getInstance(application)
        // This reads the first emission of the message flow, which is the current stored list for
        // the chat.
        fun stored() = runBlocking { messages.getMessages(chatId).first() }

        fun shows(text: String) = Host.rows(activity).any { (it as? MessageViewHolder)?.itemView?.findViewById<TextView>(R.id.siq_msg_text)?.text?.toString() == text }
        rule.server.acceptChat(chatId, "operator-1", "Olga")
        // Acceptance moves the chat to status 2 and adds a join message to the screen.
        Host.waitFor { idle(); LiveChatUtil.getChat(chatId)!!.status == 2 && shows("Olga joined the chat") }
        val sent = rule.server.postOperatorMessage(chatId, "operator-1", "Olga", "Let me check.")
        Host.waitFor { shows("Let me check.") }
        assertEquals("Olga", stored().last().displayName)
        rule.server.editMessage(chatId, sent.id, "Let me check that.")
        // An edit replaces the text in place: the old text disappears from the screen and exactly
        // one stored message keeps the id.
        Host.waitFor { shows("Let me check that.") && !shows("Let me check.") }
        assertEquals(listOf("Let me check that."), stored().filter { it.id == sent.id }.map { it.message })

        rule.server.postBotMessage(chatId, "bot-1", "It ships today.", 1)
        Host.waitFor { Host.rows(activity).any { it is TypingIndicatorHolder } }
        // The bot message first shows a typing indicator, then replaces it with a stored message
        // that is no longer typing.
        Host.waitFor { Host.rows(activity).none { it is TypingIndicatorHolder } && stored().any { it.message == "It ships today." && !it.isTyping } }

        rule.server.readVisitorMessages(chatId)
        // A read push marks every message the visitor sent as read.
        Host.waitFor { idle(); stored().filter { it.sender == visitor }.all { it.isRead == true } }

        rule.server.transferChat(chatId, "operator-2", "Nils", "Nils here, I handle shipping.")
        // A transfer updates the chat's attender and shows both the new operator's message and a
        // transfer notice.
        Host.waitFor { LiveChatUtil.getChat(chatId)!!.attenderName == "Nils" && shows("Nils here, I handle shipping.") && shows("The chat was transferred to Nils") }

        rule.server.endConversation(chatId, "operator-2", "Nils")
        Host.waitFor { idle(); LiveChatUtil.getChat(chatId)!!.status == ChatActivity.STATUS_CLOSED && shows("Nils ended the chat") }
        // At the end, every stored message has an adapter item.
        Host.waitFor { idle(); activity.adapter.itemCount == stored().size }
    }

    @Test
    fun aDroppedConnectionComesBackAndDisconnectOrHoldStopIt() {
        val settings = SettingsStore.getInstance(rule.start())
        val visitor = settings.getVisitorWmsId()!!
        Host.waitFor { connected(visitor) }

        rule.server.dropConnection(visitor)
        // A dropped connection moves the state to RECONNECT. The server still sees no visitor 3 s
        // later, and reconnects only after that.
        Host.waitFor { PexConnection.getState() == PexConnection.ConnectionState.RECONNECT }
        Thread.sleep(3000)
        assertTrue("no retry before 5 s", !rule.server.isConnected(visitor))
        Host.waitFor { connected(visitor) }

        PexConnection.hold()
        Host.waitFor { !rule.server.isConnected(visitor) }
        // After hold the connection stays down past 5.5 s, longer than the reconnect wait above,
        // until onResume connects again.
        Thread.sleep(5500)
        assertTrue(!rule.server.isConnected(visitor))
        PexConnection.onResume()
        Host.waitFor { connected(visitor) }

        PexConnection.disconnect()
        // disconnect() likewise stops any reconnect.
        Thread.sleep(5500)
        assertTrue(!rule.server.isConnected(visitor))
    }

    @Test
    fun chatIdsAreAnsweredAndTheChatsTheServerDoesNotHaveAreCleared() {
        val application = rule.start()
        val visitor = SettingsStore.getInstance(application).getVisitorWmsId()!!
        Host.waitFor { connected(visitor) }
        // The chat and its message exist only locally, so the server has no record of "chat-gone".
        DatabaseUtility.syncConversation(SalesIQChat("gone", "chat-gone", 2))
        runBlocking {
            MessagesRepository.getInstance(application)
                .saveMessage(Message(chatId = "chat-gone", id = "m1", messageType = Message.MessageType.Text, serverTime = 1), false)
        }

        ChatIdRequester().requestChatIds("chat-gone")

        // The chat row is removed first, and its messages are removed after it.
        Host.waitFor { LiveChatUtil.getChat("chat-gone") == null }
        // The chat's messages go right after its row.
        Host.waitFor { runBlocking { MessagesRepository.getInstance(application).getMessages("chat-gone").first() }.isEmpty() }
    }
}
