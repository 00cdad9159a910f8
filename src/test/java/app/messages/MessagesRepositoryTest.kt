/*
 * Covers MessagesRepository on the local database: saving a chat's messages and watching them as a
 * flow, field updates and deletions, removing messages by type, per-message transfer progress, and
 * when feedback cards count as expired. The expiry check reads a JVM system property first, then a
 * stored minute count and a skip setting. Because a system property outlives a single test,
 * tearDown clears the one the tests set.
 */
package app.messages

import com.zoho.livechat.android.Host
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.DatabaseUtility
import keys.SettingKeyFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import preferences.SettingKey
import preferences.SettingsStore

@RunWith(RobolectricTestRunner::class)
class MessagesRepositoryTest {

    private lateinit var repository: MessagesRepository

    @Before
    fun setUp() {
        repository = MessagesRepository.getInstance(Host.start())
    }

    @After
    fun tearDown() {
        System.clearProperty("feedback_cards_deletion_expiry_duration")
    }

    /**
     * serverTime defaults to the id's hash code, so tests that depend on order pass time
     * explicitly.
     */
    private fun message(id: String, type: Message.MessageType = Message.MessageType.Text, chatId: String = "chat1", time: Long = id.hashCode().toLong()) =
        Message(chatId = chatId, id = id, messageType = type, message = "text $id", serverTime = time)

    @Test
    fun storesWatchesUpdatesAndDeletesTheMessagesOfAChat() = runBlocking {
        repository.saveMessage(message("m1", time = 1000), false)
        repository.saveMessage(message("m2", time = 2000), false)
        repository.saveMessage(message("other", chatId = "chat2", time = 1500), false)
        // An unlimited channel lets the collector pass on every emission without waiting for the
        // test to receive it.
        val emissions = Channel<List<Message>>(Channel.UNLIMITED)
        val watcher = launch(Dispatchers.IO) { repository.getMessages("chat1").collect { emissions.send(it) } }

        val stored = withTimeout(5000) { emissions.receive() }
        // Only chat1's messages appear, ordered by serverTime 1000 then 2000; chat2's message at
        // 1500 is left out, and the newest one is flagged as last.
        assertEquals(listOf("m1", "m2"), stored.map { it.id })
        assertTrue(stored.last().isLastMessage)

        repository.updateMessageSyncStatus("chat1", "m1", Message.Status.Failure)
        // A status change makes the watched flow emit again with the new status.
        assertEquals(Message.Status.Failure, withTimeout(5000) { emissions.receive() }[0].status)
        // Later updates are checked with first() after the watcher is stopped.
        watcher.cancel()
        repository.updateMessageText("chat1", "m1", "edited")
        repository.updateMessageExtras("chat1", "m1", Message.Extras(localFilePath = "/tmp/f", localFileSize = 3))
        repository.updateMessageState("chat1", "m2", true)
        val updated = repository.getMessages("chat1").first()
        assertEquals("edited", updated[0].message)
        assertEquals(3L, updated[0].extras!!.localFileSize)
        assertEquals(true, updated[1].isRead)

        repository.deleteMessage("chat1", "m2")
        assertEquals(listOf("m1"), repository.getMessages("chat1").first().map { it.id })
        // clearChatMessages empties chat1 only; clearAllMessages then empties chat2 as well.
        repository.clearChatMessages("chat1")
        assertTrue(repository.getMessages("chat1").first().isEmpty())
        assertEquals(1, repository.getMessages("chat2").first().size)
        repository.clearAllMessages()
        assertTrue(repository.getMessages("chat2").first().isEmpty())
    }

    @Test
    fun removesMessagesOfATypeAndTurnsTheInlineFormIntoText() = runBlocking {
        repository.saveMessage(message("f1", Message.MessageType.Feedback), false)
        repository.saveMessage(message("form", Message.MessageType.InlineForm).copy(meta = Message.Meta(showFeedbackAfterSkip = true)), false)

        repository.removeMessagesOfType("chat1", Message.MessageType.Feedback)
        // Feedback messages are deleted; the inline form message stays but becomes plain text,
        // with showFeedbackAfterSkip reset to false.
        repository.removeInlineFormButton("chat1")

        val left = repository.getMessages("chat1").first()
        assertEquals(listOf("form"), left.map { it.id })
        assertEquals(Message.MessageType.Text, left[0].messageType)
        assertEquals(false, left[0].meta!!.showFeedbackAfterSkip)
    }

    @Test
    fun reportsDataTransferProgressPerMessage() = runBlocking {
        repository.setTransferProgress("chat1", "m1", 40)
        // Progress is keyed by message id and appears asynchronously, so the flow is awaited until
        // it has an entry.
        val progress = withTimeout(5000) { repository.getMessageDataTransferProgress("m1").first { it.isNotEmpty() } }
        assertEquals(40, progress.single().progress)
        repository.setTransferProgress("chat1", "m2", 10)
        withTimeout(5000) { repository.getMessageDataTransferProgress("m2").first { it.isNotEmpty() } }

        // null removes m1's entry, while m2 keeps its 10.
        repository.setTransferProgress("chat1", "m1", null)
        withTimeout(5000) { repository.getMessageDataTransferProgress("m1").first { it.isEmpty() } }
        assertEquals(10, repository.getMessageDataTransferProgress("m2").first().single().progress)
    }

    @Test
    fun feedbackCardExpiryFollowsThePropertyThenTheStoredMinutesAndTheSkipRule() {
        // The chat ended ten minutes before now; each check below compares a limit with that gap.
        val chat = SalesIQChat("ack1", "ended", 4).apply { chatEndTime = System.currentTimeMillis() - 10 * 60_000L }
        DatabaseUtility.syncConversation(chat)
        val settings = SettingsStore.getInstance(Host.start())

        // With neither the property nor a stored limit set, the filter returns false.
        assertFalse(repository.feedbackFilter(false, "ended"))
        settings.putLong(SettingKeyFactory.create(SettingKey.FeedbackValidityDuration), 5)
        // A stored limit of 5 minutes is shorter than the 10 minutes that have passed, so it
        // returns true.
        assertTrue(repository.feedbackFilter(false, "ended"))
        System.setProperty("feedback_cards_deletion_expiry_duration", (60 * 60_000L).toString())
        // The property, in ms, overrides the stored minutes: 3,600,000 ms is an hour, longer than
        // 10 minutes, so it returns false.
        assertFalse(repository.feedbackFilter(false, "ended"))
        System.setProperty("feedback_cards_deletion_expiry_duration", "1000")
        // A 1000 ms property with the first argument true gives true, until ShowFeedbackAfterSkip
        // is set, which turns the result to false.
        assertTrue(repository.feedbackFilter(true, "ended"))
        settings.setBoolean(SettingKeyFactory.create(SettingKey.ShowFeedbackAfterSkip), true)
        assertFalse(repository.feedbackFilter(true, "ended"))
        // A chat with no row gives false.
        assertFalse(repository.feedbackFilter(false, "unknown"))
    }

    @Test
    fun deletesAnExpiredUnratedFeedbackCard() = runBlocking {
        DatabaseUtility.syncConversation(SalesIQChat("ack1", "chat1", 4).apply { chatEndTime = 1000 })
        repository.saveMessage(message("f1", Message.MessageType.Feedback), false)
        // The chat ended at 1000 ms and the limit is 1 ms, so the feedback card f1 is past its
        // limit and is deleted.
        System.setProperty("feedback_cards_deletion_expiry_duration", "1")

        repository.deleteFeedbackCardsIfExpired("chat1", false)

        assertNull(repository.getMessage("chat1", "f1", null).data)
    }
}
