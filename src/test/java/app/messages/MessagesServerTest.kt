/*
 * Checks the message repository against the server held by ServerRule. It covers sending, a
 * refused send and its retry, the send job, upload progress of a shared file, and fetching with
 * read receipts. setUp starts the process and stores a question under the temporary chat id
 * "temp_chid", then starts the conversation for key "ack1". The server's record of that
 * conversation gives the real chat id and conversation id that every test passes back in. Each
 * test reads status() for the local view and the server's conversation for what actually arrived.
 */
package app.messages

import app.conversations.ConversationsRepository
import app.providers.SendMessageJob
import com.zoho.livechat.android.Host
import com.zoho.livechat.android.ServerRule
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.DatabaseUtility
import com.zoho.livechat.android.utils.ChatHelper
import com.zoho.livechat.android.utils.UploadManager
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import preferences.SettingsStore
import uploads.UploadFileType
import java.io.File
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class MessagesServerTest {

    /**
     * The get: target puts the annotation on the property's getter, where JUnit looks for rules.
     * The rule supplies both start() and the server used throughout.
     */
    @get:Rule
    val rule = ServerRule()

    /**
     * Set in setUp before each test. chatId and conversationId come from the server, not from the
     * temporary values stored first.
     */
    private lateinit var messages: MessagesRepository
    private lateinit var chatId: String
    private lateinit var conversationId: String

    @Before
    fun setUp() = runBlocking {
        val application = rule.start()
        messages = MessagesRepository.getInstance(application)
        // ChatHelper is called statically, so a pending conversation can outlive an earlier test.
        // It is cleared before this one starts.
        ChatHelper.clearPendingConversation()
        DatabaseUtility.syncConversation(SalesIQChat("ack1", "temp_chid", 1))
        // The visitor's first question is saved locally under the temporary chat id, before the
        // server knows the conversation.
        messages.saveMessage(Message(acknowledgementKey = "ack1", chatId = "temp_chid", id = "q1", messageType = Message.MessageType.Question, message = "Hi", serverTime = 1), false)
        ConversationsRepository.getInstance(application).startConversation("ack1", "ack1", false, false, null, null, null)
        // Once startConversation has returned, the server's conversation for "ack1" holds the ids
        // the repository calls need.
        chatId = rule.server.getConversation("ack1").chatId
        conversationId = rule.server.getConversation("ack1").id
    }

    /**
     * getMessage suspends, hence runBlocking. The !! fails the test if no message with that id is
     * stored.
     */
    private fun status(id: String) = runBlocking { messages.getMessage(chatId, id, null).data!!.status }

    @Test
    fun sendsMessagesAndRetriesARefusedOne() = runBlocking {
        // A Sent status and the server's last text together show that both the local store and the
        // server took the message.
        assertTrue(messages.sendMessage("ack1", chatId, conversationId, "m1", "First", Message.MessageType.Text, null, null, null, null, false).isSuccess)
        assertEquals(Message.Status.Sent, status("m1"))
        assertEquals("First", rule.server.getConversation("ack1").messages.last().text)

        // With the conversation closed, the send is refused, yet m2 stays stored as Failure, so
        // the retry can find it by id alone.
        rule.server.closeConversation("ack1")
        assertFalse(messages.sendMessage("ack1", chatId, conversationId, "m2", "Second", Message.MessageType.Text, null, null, null, null, false).isSuccess)
        assertEquals(Message.Status.Failure, status("m2"))

        // Setting status "waiting" lets the retry through. The retry passes only chat id and
        // message id, and the server still ends with "Second".
        rule.server.getConversation("ack1").status = "waiting"
        assertTrue(messages.retrySendingMessage(chatId, "m2").isSuccess)
        assertEquals(Message.Status.Sent, status("m2"))
        assertEquals("Second", rule.server.getConversation("ack1").messages.last().text)
    }

    @Test
    fun theSenderStoresAndSendsTheVisitorsMessage() = runBlocking {
        // The job both stores m3 and sends it, so its status and the server's last text are
        // checked without calling sendMessage.
        SendMessageJob(chatId, "wms-1", "Through the sender", "m3", "Ann", Message.MessageType.Text, null, null, null).run()

        assertEquals(Message.Status.Sent, status("m3"))
        assertEquals("Through the sender", rule.server.getConversation("ack1").messages.last().text)
    }

    @Test
    fun aSharedFilesUploadProgressIsHeardUntilItIsSent() = runBlocking {
        // Writes 1,000,000 bytes, each of value 7, into the upload directory so the job has a real
        // file to upload.
        val file = File(UploadManager.getDirectory(Host.start()), "notes.txt").apply { writeBytes(ByteArray(1_000_000) { 7 }) }
        // Synchronized because the collector adds from an IO thread while the test thread reads
        // the list.
        val heard = Collections.synchronizedList(mutableListOf<Int>())
        // UNDISPATCHED runs the collector on this thread up to its first suspension. It is
        // therefore subscribed before the job runs, and early progress is not lost.
        val watcher = launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) {
            messages.getMessageDataTransferProgress("m4").collect { progress -> progress.forEach { heard.add(it.progress) } }
        }
        val attachment = Message.Attachment(fileName = "notes.txt", size = file.length(), type = "text/plain")
        SendMessageJob(chatId, "wms-1", "", "m4", "Ann", Message.MessageType.File, attachment, UploadManager.getLocalFileExtras(file, UploadFileType.File), file).run()

        // Waits up to five seconds for m4's progress entries to become empty. A timeout throws and
        // fails the test.
        withTimeout(5000) { messages.getMessageDataTransferProgress("m4").first { it.isEmpty() } }
        // The collect never completes on its own, and runBlocking would wait for this child
        // forever.
        watcher.cancel()
        // Needs at least one progress value, and every value must lie within 0..100.
        assertTrue(heard.isNotEmpty() && heard.all { it in 0..100 })
        assertEquals(Message.Status.Sent, status("m4"))
        assertEquals("notes.txt", rule.server.getConversation("ack1").messages.last().attachment.fileName)
    }

    @Test
    fun fetchesTheConversationsMessagesAndSendsReadReceipts() = runBlocking {
        // The operator message exists only on the server until the sync below.
        val posted = rule.server.postOperatorMessage(chatId, "op-1", "Olga", "How can I help?")

        assertTrue(messages.syncMessages("ack1", conversationId, chatId, null, null, null, false, false, false).isSuccess)
        val fetched = messages.getMessage(chatId, posted.id, null).data!!
        assertEquals("How can I help?", fetched.message)
        assertEquals("Olga", fetched.displayName)
        // A freshly fetched operator message is unread locally.
        assertEquals(false, fetched.isRead)

        // One call marks the message read on both sides: posted.read on the server and isRead in
        // the local store.
        assertTrue(messages.readMessage(chatId, posted.id).isSuccess)
        assertTrue(posted.read)
        assertEquals(true, messages.getMessage(chatId, posted.id, null).data!!.isRead)

        // commit writes synchronously, so the next readMessage already sees receipts disabled and
        // reports failure.
        SettingsStore.getInstance(Host.start()).preferences.edit().putBoolean("read_receipt_enabled", false).commit()
        assertFalse(messages.readMessage(chatId, posted.id).isSuccess)
    }
}
