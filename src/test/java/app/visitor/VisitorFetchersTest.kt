/*
 * Tests department fetching, form config fetching and the chat screen's form flow against the
 * server of ServerRule. Background work posts results to the main looper, which Robolectric's
 * paused looper runs only when idled. For that reason most waits idle the looper inside
 * Host.waitFor. Departments come through ZohoLiveChat.fetchDepartments, which also updates the
 * stored channel JSON and sends local broadcasts. Forms come through FormConfigFetcher into
 * VisitorState. The chat screen tests type and tap like a visitor, then check the answers and
 * conversation the server received.
 */
package app.visitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.chat.ui.TelephoneInputViewHolder
import app.chat.ui.WidgetMessageHolder
import com.zoho.livechat.android.R
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zoho.livechat.android.DepartmentSummary
import com.zoho.livechat.android.Host
import com.zoho.livechat.android.ServerRule
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.ChatHelper
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.VisitorState
import json.JsonUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import preferences.SettingsStore
import java.util.Hashtable

@RunWith(RobolectricTestRunner::class)
class VisitorFetchersTest {

    @get:Rule
    val rule = ServerRule()

    /**
     * Runs every task due on the main looper. Callbacks posted from other threads run only when
     * this is called.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun presenceIsMergedIntoTheChannelAndTheOperatorEventFiresOnlyOnChange() {
        // Departments are added before start so the first sync sees them: d1 online, d2 offline.
        rule.server.addDepartment("d1", "Sales", true)
        rule.server.addDepartment("d2", "Support", false)
        val application = rule.start()
        // Waits until start-up reports an online operator, so the first fetch brings no operator
        // change.
        Host.waitFor { idle(); VisitorState.getOperatorOnline() == true }
        val events = mutableListOf<String>()
        val broadcasts = LocalBroadcastManager.getInstance(application)
        // Registered after start-up, so only broadcasts caused by fetch() are recorded. Each entry
        // is the "event" extra, or the "message" extra when there is none.
        broadcasts.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                events.add(intent.getStringExtra("event") ?: intent.getStringExtra("message")!!)
            }
        }, IntentFilter().apply { addAction(LiveChatUtil.EVENT_ACTION); addAction("receivelivechat") })
        // After the callback, a 100 ms sleep and one more idle let broadcasts sent after the
        // callback reach events before it is checked.
        fun fetch(): List<DepartmentSummary> {
            var heard: List<DepartmentSummary>? = null
            ZohoLiveChat.fetchDepartments { heard = it }
            Host.waitFor { idle(); heard != null }
            Thread.sleep(100)
            idle()
            return heard!!
        }

        // Availability follows department order: d1 online, d2 offline.
        assertEquals(listOf(true, false), fetch().map { it.isAvailable })
        // Exactly one "appstatus" broadcast, and no operator event, since the operator was already
        // online.
        assertEquals(listOf("appstatus"), events)

        // With d1 offline no department is available, so this fetch adds "appstatus" and then
        // "OPERATOR_OFFLINE".
        rule.server.setDepartmentOnline("d1", false)
        assertEquals(listOf(false, false), fetch().map { it.isAvailable })
        assertEquals(listOf("appstatus", "appstatus", "OPERATOR_OFFLINE"), events)
        val prefs = SettingsStore.getInstance(application).preferences
        // The presence change is written back: embedstatus is false, and the first department in
        // the stored channel JSON has status "offline".
        assertFalse(prefs.getBoolean("embedstatus", true))
        val channel = JsonUtils.parse(prefs.getString("android_channel", null)) as Hashtable<*, *>
        assertEquals("offline", ((channel["departments"] as List<*>)[0] as Hashtable<*, *>)["status"])

        // With the server unavailable the callback still lists both names. events stays at three,
        // so no broadcast follows.
        rule.server.setUnavailable(true)
        assertEquals(listOf("Sales", "Support"), fetch().map { it.name })
        assertEquals(3, events.size)
    }

    @Test
    fun anAppWithoutDepartmentsHearsAnEmptyList() {
        // With no departments on the server, the callback gets an empty list rather than nothing.
        rule.start()
        var heard: List<DepartmentSummary>? = null
        ZohoLiveChat.fetchDepartments { heard = it }
        Host.waitFor { idle(); heard != null }
        assertTrue(heard!!.isEmpty())
    }

    /**
     * Returns whether the listener ran on the main thread. When either id is null the wait ends at
     * once, so the result only shows whether the listener had run by then.
     */
    private fun fetchForm(visitorId: String?, sessionId: String?): Boolean {
        var heardOnMain = false
        FormConfigFetcher(visitorId, sessionId).apply { setListener { heardOnMain = Looper.myLooper() == Looper.getMainLooper() } }.fetch()
        Thread.sleep(300)
        Host.waitFor { idle(); heardOnMain || visitorId == null || sessionId == null }
        return heardOnMain
    }

    @Test
    fun formsAreStoredAsTheServerGivesThem() {
        val settings = SettingsStore.getInstance(rule.start())
        val visitor = settings.getVisitorWmsId()
        val session = settings.getSessionId()

        // The server's default form leaves isFormEmpty true.
        assertTrue(fetchForm(visitor, session))
        assertEquals(true, VisitorState.isFormEmpty())

        // With type "conversation", the form is no longer empty and the conversation field is the
        // "question" field.
        rule.server.setFormType("conversation")
        rule.server.setFormFields(listOf(mapOf("key" to "visitor_name", "type" to "name", "message" to ""), mapOf("key" to "question", "type" to "text", "message" to "How can we help?")))
        assertTrue(fetchForm(visitor, session))
        assertEquals(false, VisitorState.isFormEmpty())
        assertEquals("question", VisitorState.getConversationField()!!.getKey())

        // With type "prechat", both fields keep server order. The name field, sent with an empty
        // message, reads back a non-empty prompt.
        rule.server.setFormType("prechat")
        assertTrue(fetchForm(visitor, session))
        val fields = VisitorState.getChatForm()!!.getFields()
        assertEquals(listOf("visitor_name", "question"), fields.map { it.getKey() })
        assertEquals("May I know your name?", fields[0].getMessage())

        // With a null visitor or session id the listener is not heard, and the earlier form stays,
        // so isFormEmpty remains false.
        rule.server.setFormFields(emptyList())
        assertFalse(fetchForm(null, session))
        assertFalse(fetchForm(visitor, null))
        assertEquals(false, VisitorState.isFormEmpty())
    }

    @Test
    fun theChatScreenRunsTheFormThenStartsTheConversation() {
        // Two fields, so the conversation can start only after a name and an email are answered.
        rule.server.setFormFields(listOf(mapOf("key" to "visitor_name", "type" to "name", "message" to ""), mapOf("key" to "visitor_email", "type" to "email", "message" to "")))
        val application = rule.start()
        val visitor = SettingsStore.getInstance(application).getVisitorWmsId()!!
        ChatHelper.clearPendingConversation()
        // setup() takes the activity through create, start and resume, which begins loading the
        // form.
        val chat = Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.intent(application, null)).setup().get()
        Host.waitFor { idle(); VisitorState.getChatForm()?.getFields()?.size == 2 }
        // Types into the input field and taps the action layout, as a visitor sending a message.
        fun answer(text: String) {
            chat.viewHolder.inputField.setText(text)
            chat.viewHolder.actionLayout.performClick()
        }

        answer("Hi, about my order")
        // The first text starts the form context but sends no answer, and the list then holds
        // three rows.
        Host.waitFor { idle(); LiveChatUtil.isFormContextStarted() && rule.server.getFormAnswers(visitor).isEmpty() && chat.adapter.itemCount == 3 }
        answer("Ann")
        Host.waitFor { idle(); rule.server.getFormAnswers(visitor).size == 1 && chat.adapter.itemCount == 5 }
        // No conversation exists while the email is still unanswered.
        assertTrue(rule.server.conversationKeys.isEmpty())
        answer("ann@example.com")

        Host.waitFor { idle(); rule.server.conversationKeys.isNotEmpty() }
        assertEquals(mapOf("visitor_name" to "Ann", "visitor_email" to "ann@example.com"), rule.server.getFormAnswers(visitor))
        // The opening text is sent as the conversation's first message once the form ends, and the
        // form context is closed afterwards.
        assertEquals("Hi, about my order", rule.server.getConversation(rule.server.conversationKeys[0]).messages[0].text)
        assertFalse(LiveChatUtil.isFormContextStarted())
    }

    @Test
    fun theFormTakesTheTappedDepartmentForTheConversationAndItsAnswersCarryTheirValues() {
        // d3 is offline, so only Sales and Support should be offered.
        rule.server.addDepartment("d1", "Sales", true)
        rule.server.addDepartment("d2", "Support", true)
        rule.server.addDepartment("d3", "Billing", false)
        rule.server.setFormFields(listOf(mapOf("key" to "visitor_phone", "type" to "phone", "message" to ""), mapOf("key" to "department", "type" to "department", "message" to "")))
        val application = rule.start()
        // With network country "de", the typed "15123456789" is sent as "+4915123456789".
        shadowOf(application.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setNetworkCountryIso("de")
        val visitor = SettingsStore.getInstance(application).getVisitorWmsId()!!
        ChatHelper.clearPendingConversation()
        val chat = Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.intent(application, null)).setup().get()
        Host.waitFor { idle(); VisitorState.getChatForm()?.getFields()?.size == 2 }
        chat.viewHolder.inputField.setText("Hi, about my order")
        chat.viewHolder.actionLayout.performClick()
        // Gives the latest row on screen of the given holder type whose given view is shown, or
        // null. Host.rows idles the looper itself, so the waits using it call no idle().
        fun row(type: Class<*>, input: Int): View? = Host.rows(chat).lastOrNull { type.isInstance(it) }?.itemView?.takeIf { it.findViewById<View>(input).isShown }

        Host.waitFor { row(TelephoneInputViewHolder::class.java, R.id.Y1) != null }
        row(TelephoneInputViewHolder::class.java, R.id.Y1)!!.findViewById<EditText>(R.id.Y1).setText("15123456789")
        row(TelephoneInputViewHolder::class.java, R.id.Y1)!!.findViewById<View>(R.id.a2).performClick()
        Host.waitFor { row(WidgetMessageHolder::class.java, R.id.salesiq_options_layout) != null }
        // Two options, one for each online department. Index 1 is Support, reached through three
        // nested first children.
        val options = row(WidgetMessageHolder::class.java, R.id.salesiq_options_layout)!!.findViewById<ViewGroup>(R.id.salesiq_options_layout)
        assertEquals(2, options.childCount)
        val support = ((options.getChildAt(1) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0)
        assertEquals("Support", ((support as ViewGroup).getChildAt(0) as TextView).text.toString())
        support.performClick()

        Host.waitFor { idle(); rule.server.conversationKeys.isNotEmpty() }
        val conversation = rule.server.getConversation(rule.server.conversationKeys[0])
        assertEquals("d2", conversation.departmentId)
        // The local chat picks up the department asynchronously, hence the wait before reading its
        // name.
        Host.waitFor { idle(); LiveChatUtil.getChat(conversation.chatId)?.deptid == "d2" }
        assertEquals("Support", LiveChatUtil.getChat(conversation.chatId)!!.departmentName)
        assertEquals(mapOf("visitor_phone" to "+4915123456789", "department" to "Support"), rule.server.getFormAnswers(visitor))
        // The meta keeps the stored value and an extra for each answer. For the department, the
        // value is the name and the extra its id, "d2".
        val meta = rule.server.getFormMeta(visitor)
        assertEquals("+4915123456789", meta["visitor_phone"]!!["value"].asString)
        assertEquals("Support" to "d2", meta["department"]!!["value"].asString to meta["department"]!!["extra"].asString)
    }
}
