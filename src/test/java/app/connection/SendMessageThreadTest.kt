/*
 * Drives SendMessageThread against the fake server held by ServerRule and checks how visitor
 * messages walk through a pre-chat form. Each test sets the form fields on the server, starts the
 * app and stores one chat with id chat-1. answer() saves a visitor message as Sending, runs the
 * thread on the test thread and drains the main looper, so posted listener callbacks reach events
 * before the stored status is read back. The last test goes through ChatActivity with the server
 * stopped instead.
 */
package app.connection

import android.os.Looper
import app.messages.MessagesRepository
import com.zoho.livechat.android.Host
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ServerRule
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.DatabaseUtility
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.ChatHelper
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.VisitorState
import com.zoho.livechat.android.utils.SessionState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import listeners.ChatEventListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import preferences.SettingsStore

@RunWith(RobolectricTestRunner::class)
class SendMessageThreadTest {

    @get:Rule
    val rule = ServerRule()

    /**
     * Callback log shared by the listener and the assertions; the form-completion entry also
     * records whether it ran on the main looper.
     */
    private val events = mutableListOf<String>()
    private lateinit var messages: MessagesRepository
    private lateinit var visitor: String

    private val listener = object : ChatEventListener {
        override fun onFormContextCompleted(chatId: String) {
            events.add("completed $chatId on main ${Looper.myLooper() == Looper.getMainLooper()}")
        }

        override fun onDepartmentSelected(department: Department, chatId: String) {
            events.add("department ${department.name} $chatId")
        }
    }

    /**
     * Form fields must be set on the fake server before the app starts, then the chat the thread
     * sends into is stored.
     */
    private fun start(vararg fields: Pair<String, String>): SalesIQChat {
        rule.server.setFormFields(fields.map { mapOf("key" to it.first, "type" to it.second, "message" to "") })
        val application = rule.start()
        messages = MessagesRepository.getInstance(application)
        // The visitor id is the default sender and the key for reading back the form answers the
        // server kept.
        visitor = SettingsStore.getInstance(application).getVisitorWmsId()!!
        val chat = SalesIQChat("ack1", "chat-1", 2)
        DatabaseUtility.syncConversation(chat)
        return chat
    }

    private fun answer(chat: SalesIQChat, text: String, id: String, user: String = visitor) = runBlocking {
        messages.saveMessage(Message(chatId = "chat-1", id = id, messageType = Message.MessageType.Text, message = text, status = Message.Status.Sending, serverTime = 1), false)
        // run() is called directly rather than start(), so the send has finished before the looper
        // is idled.
        SendMessageThread(chat, user, text, id).apply { setListener(listener) }.run()
        // Robolectric's main looper does not run posted callbacks until it is idled; without this
        // step events would stay empty.
        shadowOf(Looper.getMainLooper()).idle()
        // Reads back the status the thread left on the saved message, such as Sent or Failure.
        messages.getMessage("chat-1", id, null).data!!.status
    }

    /**
     * Newest stored message of chat-1, used to see which question the form posts next.
     */
    private fun lastBotMessage() = runBlocking { messages.getMessages("chat-1").first().last() }

    @Test
    fun answersGoThroughTheFormUntilItsContextIsCompleted() {
        rule.server.addDepartment("d1", "Sales", true)
        rule.server.addDepartment("d2", "Support", true)
        val chat = start("visitor_name" to "name", "department" to "department")

        assertEquals(Message.Status.Sent, answer(chat, "Hi", "a1"))
        // After the first message the form's next field is the name, the first configured field.
        assertEquals("visitor_name", SessionState.getNextField()!!.getKey())
        val nameQuestion = lastBotMessage()
        assertEquals(rule.start().getString(R.string.form_question_name), nameQuestion.message)
        assertEquals(Message.MessageType.WidgetInputName, nameQuestion.meta!!.inputCard!!.type)
        assertEquals(true, nameQuestion.meta!!.isForm)

        answer(chat, "Ann", "a2")
        val departmentQuestion = lastBotMessage().meta!!.inputCard!!
        assertEquals(Message.MessageType.WidgetSingleSelection, departmentQuestion.type)
        // Department options keep the server's order and carry id and name pairs.
        assertEquals(listOf("d1" to "Sales", "d2" to "Support"), departmentQuestion.options!!.asJsonArray.map { it.asJsonObject["id"].asString to it.asJsonObject["text"].asString })

        answer(chat, "Support", "a3")
        // Answering the last field fires the completion callback once, on the main thread, and
        // closes the form context.
        assertEquals(listOf("completed chat-1 on main true"), events)
        assertEquals("d1", LiveChatUtil.getChat("chat-1")!!.deptid)
        assertTrue(!LiveChatUtil.isFormContextStarted())
        assertEquals(mapOf("visitor_name" to "Ann", "department" to "Support"), rule.server.getFormAnswers(visitor))
    }

    @Test
    fun aSingleDepartmentIsSetWithoutAsking() {
        rule.server.addDepartment("d1", "Sales", true)
        val chat = start("department" to "department")

        answer(chat, "Hi", "a1")

        // With one department the field is filled without a question: no bot message follows the
        // visitor's a1, and only the selection callback fires.
        assertEquals("d1", LiveChatUtil.getChat("chat-1")!!.deptid)
        assertEquals(listOf("department Sales chat-1"), events)
        assertEquals("a1", lastBotMessage().id)
    }

    @Test
    fun aRefusedMessageIsMarkedFailed() {
        val chat = start()

        // The fake server refuses this sender, so the message is left as Failure rather than Sent.
        assertEquals(Message.Status.Failure, answer(chat, "Hi", "a1", user = "unknown-visitor"))
        assertNull(rule.server.getFormAnswers("unknown-visitor")["x"])
    }

    @Test
    fun aFormAnswerTheServerNeverGetsIsMarkedFailed() {
        rule.server.setFormFields(listOf(mapOf("key" to "visitor_name", "type" to "name", "message" to "")))
        val application = rule.start()
        ChatHelper.clearPendingConversation()
        // Opens the chat screen with no pending conversation; the looper is stepped until the form
        // config has loaded.
        val screen = Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.intent(application, null)).setup().get()
        Host.waitFor { shadowOf(Looper.getMainLooper()).idle(); VisitorState.getChatForm() != null }
        // Stopping the server before sending makes the form answer's upload fail.
        rule.server.stop()

        screen.viewHolder.inputField.setText("Hi")
        screen.viewHolder.actionLayout.performClick()
        val messages = MessagesRepository.getInstance(application)
        // Waits, refreshing the list rows, until a message in the temporary chat turns Failure;
        // exactly one message, the typed text, must exist.
        Host.waitFor { Host.rows(screen); runBlocking { messages.getMessages(ChatActivity.TEMP_CHAT_ID).first() }.any { it.status == Message.Status.Failure } }
        assertEquals("Hi", runBlocking { messages.getMessages(ChatActivity.TEMP_CHAT_ID).first() }.single().message)
    }
}
