/*
 * Exercises ConversationsRepository on the local database without a server: clearing open
 * conversations, status and last-seen updates, storing the form field, and building the waiting
 * message. The conversation() helper writes a chat row and one text message, so each deletion can
 * be checked on both tables. VisitorState holds the form config for the whole app, so whatever
 * config a test sets is reset after it.
 */
package app.conversations

import app.messages.MessagesRepository
import com.zoho.livechat.android.Host
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.DatabaseUtility
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.VisitorState
import form.FormConfig
import infomessages.InfoMessages
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import preferences.SettingsStore
import java.util.Hashtable

@RunWith(RobolectricTestRunner::class)
class ConversationsRepositoryTest {

    private lateinit var repository: ConversationsRepository
    private lateinit var messages: MessagesRepository
    private lateinit var settings: SettingsStore

    @Before
    fun setUp() {
        val application = Host.start()
        repository = ConversationsRepository.getInstance(application)
        messages = MessagesRepository.getInstance(application)
        settings = SettingsStore.getInstance(application)
    }

    @After
    fun tearDown() {
        // The form config is shared state, so it is reset to keep later tests from seeing it.
        VisitorState.setFormConfig(null)
    }

    private fun conversation(chatId: String, status: Int) = runBlocking {
        DatabaseUtility.syncConversation(SalesIQChat("ack-$chatId", chatId, status))
        // Each conversation gets one message so a test can tell whether its messages were removed
        // with it.
        messages.saveMessage(Message(chatId = chatId, id = "m-$chatId", messageType = Message.MessageType.Text, serverTime = 1), false)
    }

    /**
     * Reads the column from the first row only; callers keep a single conversation in the table.
     */
    private fun formField(chatId: String): String? =
        DatabaseUtility.executeRawQuery("SELECT FORM_FIELD FROM SIQ_CONVERSATIONS").use { it.moveToFirst(); it.getString(0) }

    @Test
    fun clearingWithoutIdsDeletesTheConversationsNotEndedOrMissed() = runBlocking {
        // Statuses 2, 1 and 7: with no ids kept, only the status 2 chat and its messages are
        // removed.
        conversation("open", 2)
        conversation("waiting", 1)
        conversation("ended", 7)

        assertTrue(repository.clearConversationsExcept(emptyList()).data!!)

        assertNull(LiveChatUtil.getChat("open"))
        assertTrue(messages.getMessages("open").first().isEmpty())
        assertNotNull(LiveChatUtil.getChat("waiting"))
        assertNotNull(LiveChatUtil.getChat("ended"))
        assertEquals(1, messages.getMessages("ended").first().size)
    }

    @Test
    fun clearingWithIdsKeepsThoseAndDeletesTheOtherOpenConversations() = runBlocking {
        // Statuses 2, 3 and 6: the listed chat survives, the unlisted status 3 chat is deleted and
        // the status 6 chat is left alone.
        conversation("keep", 2)
        conversation("drop", 3)
        conversation("closed", 6)

        assertTrue(repository.clearConversationsExcept(listOf("keep")).data!!)

        assertNotNull(LiveChatUtil.getChat("keep"))
        assertNull(LiveChatUtil.getChat("drop"))
        assertTrue(messages.getMessages("drop").first().isEmpty())
        assertNotNull(LiveChatUtil.getChat("closed"))
    }

    @Test
    fun updatesStatusAndLastSeenTime() = runBlocking {
        conversation("c1", 2)

        repository.updateConversationStatus("c1", 4)
        repository.updateLastSeen("c1", 12345L)

        assertEquals(4, LiveChatUtil.getChat("c1")!!.status)
        assertEquals(12345L, repository.getTime("c1").data)
        // A chat with no row yields 0 rather than an error.
        assertEquals(0L, repository.getTime("unknown").data)
    }

    @Test
    fun storesTheVisitorsAnswerToTheFormFieldAndNoAnonymousName() {
        conversation("c1", 2)
        // There is no form config yet, so no field can be filled and the call fails.
        assertFalse(repository.updateFormField("c1").isSuccess)

        VisitorState.setFormConfig(FormConfig(Hashtable<String, Any?>(mapOf("fields" to listOf(mapOf("key" to "visitor_email"))))))
        settings.putString(SettingsStore.VISITOR_EMAIL, "ann@example.com")
        assertTrue(repository.updateFormField("c1").isSuccess)
        // An email field copies the stored VISITOR_EMAIL into FORM_FIELD.
        assertEquals("ann@example.com", formField("c1"))

        VisitorState.setFormConfig(FormConfig(Hashtable<String, Any?>(mapOf("fields" to listOf(mapOf("key" to "visitor_name"))))))
        settings.putString(SettingsStore.VISITOR_NAME, "Visitor 4711")
        repository.updateFormField("c1")
        // With a name field, the stored name 'Visitor 4711' is not kept; the column ends up null
        // and the earlier email is gone.
        assertNull(formField("c1"))
    }

    @Test
    fun waitingMessageIsFormattedOrFallsBackToTheDefault() {
        val application = Host.start()
        // No WAITING_MESSAGE is stored, so the text falls back to the string resource.
        assertEquals(application.getString(R.string.operatorWaitingResponse), repository.getMessageText("c1", InfoMessages.MessageKind.WaitingMessage).data)

        settings.putString(SettingsStore.VISITOR_NAME, "Ann")
        settings.putString(SettingsStore.WAITING_MESSAGE, "Hello %visitor.name%, please wait")
        // %visitor.name% is replaced by the stored VISITOR_NAME.
        assertEquals("Hello Ann, please wait", repository.getMessageText("c1", InfoMessages.MessageKind.WaitingMessage).data)

        settings.putString(SettingsStore.WAITING_MESSAGE, "Please wait")
        assertEquals("Please wait", repository.getMessageText("c1", InfoMessages.MessageKind.WaitingMessage).data)
    }
}
