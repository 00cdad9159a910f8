/*
 * A Robolectric test of ConversationsUtil against chats and a message saved through
 * DatabaseUtility and MessagesRepository. It checks last-active times, the last-message mapping
 * and the current and previous waiting details. It also checks that clearing conversations deletes
 * the others and sends local broadcasts.
 */
package conversations

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.messages.MessagesRepository
import com.zoho.livechat.android.Host
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.local.WaitingChatDetails
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.DatabaseUtility
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConversationsUtilTest {

    @Test
    fun keepsActivityTimesDetailsAndClearsTheDeletedConversations() {
        val application = Host.start()
        DatabaseUtility.syncConversation(SalesIQChat("ack1", "chat1", 2))
        DatabaseUtility.syncConversation(SalesIQChat("ack2", "chat2", 3))
        runBlocking {
            MessagesRepository.getInstance(application)
                .saveMessage(Message(chatId = "chat1", id = "m1", messageType = Message.MessageType.Text, serverTime = 5), false)
        }
        // Each local broadcast on "receivelivechat" adds its "message" extra, so the test can
        // check the order of the notifications.
        val broadcasts = mutableListOf<String?>()
        LocalBroadcastManager.getInstance(application).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                broadcasts.add(intent.getStringExtra("message"))
            }
        }, IntentFilter("receivelivechat"))

        ConversationsUtil.saveChatActivity("chat1", 777L)
        assertEquals(777L, ConversationsUtil.getLastActiveTime("chat1"))
        ConversationsUtil.refreshChat("chat1")
        // refreshChat resets the chat's last active time to 0.
        assertEquals(0L, ConversationsUtil.getLastActiveTime("chat1"))

        val chats = ConversationsUtil.getLastMessageMappedConversations(listOf(LiveChatUtil.getChat("chat1")!!))
        // The mapped chat carries m1, the only message saved for chat1.
        assertEquals("m1", chats.single().lastMessage.id)

        val first = WaitingChatDetails()
        val second = WaitingChatDetails()
        ConversationsUtil.updateWaitingChatDetails(first)
        // The first update leaves no previous details; the second moves the first into previous,
        // so the same object is kept.
        assertNull(ConversationsUtil.previousWaitingChatDetails)
        ConversationsUtil.updateWaitingChatDetails(second)
        assertSame(second, ConversationsUtil.waitingChatDetails)
        assertSame(first, ConversationsUtil.previousWaitingChatDetails)

        ConversationsUtil.clearConversationsExcept(listOf("chat1"))
        // Deletion happens asynchronously, so the test waits for chat2 to disappear. Broadcasts
        // are delivered on the main looper, so the second wait idles it until exactly two have
        // arrived.
        Host.waitFor { LiveChatUtil.getChat("chat2") == null }
        Host.waitFor { shadowOf(Looper.getMainLooper()).idle(); broadcasts.size == 2 }
        assertNull(LiveChatUtil.getChat("chat2"))
        assertEquals(listOf("refreshchat", "validate_conversation_for_deletion"), broadcasts)
    }
}
