/*
 * Runs ConversationsRepository's server calls against the fake server held by ServerRule: starting
 * a conversation from a stored question, leaving it as missed, reopening and joining. question()
 * stores a chat under the temporary id temp_chid with a Sending question tied to an
 * acknowledgement key. A successful start moves that question to the chat id the server returns.
 * setUp clears the pending and joined state and records the 'event' extra of every local
 * broadcast, so tests can see which chat events were sent.
 */
package app.conversations

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.messages.MessagesRepository
import caching.ContactCache
import chatserver.ChatServer
import com.zoho.livechat.android.Host
import com.zoho.livechat.android.ServerRule
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.DatabaseUtility
import com.zoho.livechat.android.utils.ChatHelper
import com.zoho.livechat.android.utils.LiveChatUtil
import conversations.ConversationsUtil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import preferences.SettingsStore

@RunWith(RobolectricTestRunner::class)
class ConversationsServerTest {

    @get:Rule
    val rule = ServerRule()

    private lateinit var conversations: ConversationsRepository
    private lateinit var messages: MessagesRepository
    private val events = mutableListOf<String?>()

    @Before
    fun setUp() {
        val application = rule.start()
        conversations = ConversationsRepository.getInstance(application)
        messages = MessagesRepository.getInstance(application)
        // A pending conversation makes startConversation fail and an already joined one makes
        // joinConversation fail, so both start out empty.
        ChatHelper.clearPendingConversation()
        conversations.clearJoinedConversations()
        LocalBroadcastManager.getInstance(application).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                events.add(intent.getStringExtra("event"))
            }
        }, IntentFilter(LiveChatUtil.EVENT_ACTION))
    }

    private fun question(key: String, type: Message.MessageType = Message.MessageType.Question) = runBlocking {
        DatabaseUtility.syncConversation(SalesIQChat(key, "temp_chid", 1))
        // The message id is q-<key> and it carries the key as acknowledgementKey; a start whose
        // key has no such question fails.
        messages.saveMessage(Message(acknowledgementKey = key, chatId = "temp_chid", id = "q-$key", messageType = type, message = "Hello?", status = Message.Status.Sending, serverTime = 1), false)
    }

    /**
     * Look up under the chat id the message should be in: temp_chid before a start, the server's
     * chat id after it.
     */
    private fun questionStatus(chatId: String, key: String) = runBlocking { messages.getMessage(chatId, "q-$key", null).data?.status }

    @Test
    fun startingAConversationGivesItsIdsAndOpensTheChat() = runBlocking {
        question("ack1")

        assertTrue(conversations.startConversation("ack1", "ack1", false, false, null, null, null).isSuccess)

        val server = rule.server.getConversation("ack1")
        val chat = LiveChatUtil.getChatFromConvID("ack1")!!
        // The local chat takes the server's chat id, keeps the server's conversation id in
        // visitorid, and gets status 1.
        assertEquals(server.chatId, chat.chid)
        assertEquals(server.id, chat.visitorid)
        assertEquals(1, chat.status)
        // The question now sits under the server's chat id and is marked Sent, and the server
        // received its text once.
        assertEquals(Message.Status.Sent, questionStatus(server.chatId, "ack1"))
        assertEquals("Hello?", server.messages.single().text)
        // The broadcast goes through the main looper, so the looper is idled before events is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("CHAT_OPEN"), events)
        assertNull(ChatHelper.getPendingConversation())
    }

    @Test
    fun aStartWithoutQuestionOrWhilePendingFailsAndIsReported() = runBlocking {
        assertFalse(conversations.startConversation("none", "none", false, false, null, null, null).isSuccess)
        // The missing-question error reaches the server asynchronously, hence the wait.
        Host.waitFor { rule.server.errorLogs.any { it["type"] == "MissingOpenConversationFieldsError" } }

        question("ack2")
        ChatHelper.setPendingConversation("other")
        // Another pending conversation makes the start fail; the pending marker is cleared and
        // nothing reaches the server.
        assertFalse(conversations.startConversation("ack2", "ack2", false, false, null, null, null).isSuccess)
        assertNull(ChatHelper.getPendingConversation())
        assertNull(rule.server.getConversation("ack2"))
    }

    @Test
    fun aServerFailureMarksTheQuestionFailed() = runBlocking {
        question("ack3")
        // Sending as a visitor the fake server does not know makes it refuse the start.
        SettingsStore.getInstance(Host.start()).putString(SettingsStore.VISITOR_WMS_ID, "unknown-visitor")

        assertFalse(conversations.startConversation("ack3", "ack3", false, false, null, null, null).isSuccess)

        // The question stays under temp_chid and is marked Failure.
        assertEquals(Message.Status.Failure, questionStatus("temp_chid", "ack3"))
    }

    @Test
    fun leavingAMessageStoresTheMissedInfoAndTheNewChatId() = runBlocking {
        question("ack4")

        val result = conversations.leaveAsMissedConversation("temp_chid", "ack4", "Hello?", null, null)

        val server = rule.server.getConversation("ack4")
        // The returned chat id is the server's; the local chat is stored under it with status 3
        // and ends with an info message built from a string resource.
        assertEquals(server.chatId, result.data!!.chatId)
        assertEquals("missed", server.status)
        assertEquals(3, LiveChatUtil.getChat(server.chatId)!!.status)
        val info = messages.getLastMessage(null, server.chatId, false).data!!
        assertEquals(Message.MessageType.InfoMessage, info.messageType)
        assertTrue(info.messageStringResourceId != null)
    }

    @Test
    fun leavingAMessageOnAClosedConversationStartsItAgain() = runBlocking {
        question("ack5")
        conversations.startConversation("ack5", "ack5", false, false, null, null, null)
        val first = rule.server.getConversation("ack5")
        rule.server.closeConversation("ack5")

        val result = conversations.leaveAsMissedConversation(first.chatId, "ack5", "Hello?", null, null)

        // A message left on a closed conversation reopens it on the server under a new chat id,
        // which the result carries.
        assertTrue(result.data!!.isReopened)
        val reopened = rule.server.getConversation("ack5")
        assertEquals(reopened.chatId, result.data!!.chatId)
        assertTrue(reopened.chatId != first.chatId)
    }

    @Test
    fun joiningWorksOnceAndStoresTheServersErrorCode() = runBlocking {
        question("ack6")
        conversations.startConversation("ack6", "ack6", false, false, null, null, null)
        val server = rule.server.getConversation("ack6")

        ConversationsUtil.joinConversation(server.chatId, server.id)
        Host.waitFor { ContactCache.getInstance().getJoinedConversations().contains(server.id) }
        // Once the first join appears in the contact cache, a second join is refused and the
        // server keeps a single joined session.
        assertFalse(conversations.joinConversation(server.chatId, server.id).isSuccess)
        assertEquals(1, server.joinedSessions.size)

        DatabaseUtility.syncConversation(SalesIQChat("ack7", "chat-x", 2).apply { visitorid = "conv-unknown" })
        assertFalse(conversations.joinConversation("chat-x", "conv-unknown").isSuccess)
        // A join the server rejects stores the server's error code on that chat's row.
        val code = DatabaseUtility.executeRawQuery("SELECT ERROR_CODE FROM SIQ_CONVERSATIONS WHERE CONVID = 'ack7'").use { it.moveToFirst(); it.getInt(0) }
        assertEquals(ChatServer.UNKNOWN_CONVERSATION, code)
    }
}
