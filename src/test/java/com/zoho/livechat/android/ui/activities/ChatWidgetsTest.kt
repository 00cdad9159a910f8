/*
 * Tests the widget rows of the chat screen end to end. openWidget has the server post one bot
 * widget message with a JSON meta into a picked-up conversation, opens ChatActivity on it and
 * returns the matching row's item view. A test fills in or taps that row. assertReplied then
 * checks that the server received exactly that one visitor reply and that the row, bound again,
 * hides its input. openWidget sets conversation and activity, which rows(), replies() and
 * assertReplied read, so it must run first in each test.
 */
package com.zoho.livechat.android.ui.activities

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Looper
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import app.chat.ui.CardMessageViewHolder2
import app.chat.ui.EmailInputViewHolder
import app.chat.ui.InputCardViewHolder2
import app.chat.ui.InputEmailHolder
import app.chat.ui.InputNameHolder
import app.chat.ui.OptionsCardViewHolder
import app.chat.ui.StarRatingViewHolder
import app.chat.ui.TelephoneInputViewHolder
import app.chat.ui.WidgetMessageHolder
import app.chat.ui.WidgetSeekBarHolder
import app.messages.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import chatserver.ChatServer
import com.google.gson.JsonParser
import com.zoho.livechat.android.Host
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ServerRule
import com.zoho.livechat.android.pickedUpChat
import com.zoho.livechat.android.ui.customviews.slider.RangeSeekBar
import com.zoho.livechat.android.utils.ThemeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import kotlin.reflect.KClass

/** The widget rows of the chat: a bot asks, the visitor answers in the row, the answer goes out as the visitor's reply. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class ChatWidgetsTest {

    @get:Rule
    val rule = ServerRule()

    /**
     * Set by openWidget; reading either before it runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var conversation: ChatServer.Conversation
    private lateinit var activity: ChatActivity

    /** Starts a conversation that the operator picks up, lets the bot post the widget message, and opens the chat at its row. */
    private fun openWidget(type: String, meta: String, rowClass: KClass<*>): View {
        rule.pickedUpChat("ack-w")
        conversation = rule.server.getConversation("ack-w")
        // Gson parses the meta string into a JsonObject; malformed JSON throws here, before any
        // screen opens.
        rule.server.postWidgetMessage(conversation.chatId, "bot-1", type, "Question", JsonParser.parseString(meta).asJsonObject)
        activity = Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.intent(Host.start(), conversation.chatId)).setup().get()
        // Waits until a holder of rowClass is bound; row() then returns the first such holder's
        // view.
        Host.waitFor { rows().any { rowClass.isInstance(it) } }
        return row(rowClass)
    }

    private fun rows(): List<RecyclerView.ViewHolder> = Host.rows(activity)

    /**
     * Throws NoSuchElementException when no holder matches; looked up fresh, it returns the
     * current view after a rebind.
     */
    private fun row(rowClass: KClass<*>): View = rows().first { rowClass.isInstance(it) }.itemView

    /** The visitor's replies as the server got them, after the first question. */
    private fun replies(): List<String> = conversation.messages.filter { it.senderId == conversation.visitorWmsId }.drop(1).map { it.text }

    /** Waits for the reply, then for the widget row to rebind as no longer the last message. */
    private fun assertReplied(text: String, rowClass: KClass<*>, inputId: Int) {
        // Comparing with a one-element list means any earlier reply, a rejected blank one
        // included, fails the wait.
        Host.waitFor { rows(); replies() == listOf(text) }
        // The row is found again on each check, since the holder bound to the message can change.
        Host.waitFor { row(rowClass).findViewById<View>(inputId).visibility == View.GONE }
    }

    /**
     * Moves the paused main looper's clock by ms and runs what falls due in that span.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * T is taken from the call's type argument; a wrong type surfaces only where the result is
     * used.
     */
    private fun <T : View> View.find(id: Int): T = findViewById(id)

    @Test
    fun aNameIsSentAsTheReplyButABlankOneIsNotAndTheDraftOutlivesARebind() {
        // The placeholder from the meta becomes the field's hint.
        val row = openWidget("widget_input_name", """{"inputCard":{"type":"WidgetInputName","placeholder":"Your name"}}""", InputNameHolder::class)
        assertEquals("Your name", row.find<EditText>(R.id.Q1).hint.toString())

        // A name of only spaces is rejected with an error text and nothing is sent, which
        // assertReplied's exact list confirms later.
        row.find<EditText>(R.id.Q1).setText("   ")
        row.find<View>(R.id.a2).performClick()
        assertEquals("Please enter your name", row.find<TextView>(R.id.P1).text.toString())

        row.find<EditText>(R.id.Q1).setText(" Ann ")
        // notifyDataSetChanged rebinds every row; the draft keeps its surrounding spaces.
        activity.adapter.notifyDataSetChanged()
        val rebound = row(InputNameHolder::class)
        assertEquals(" Ann ", rebound.find<EditText>(R.id.Q1).text.toString())
        // The sent name is trimmed of its spaces.
        rebound.find<View>(R.id.a2).performClick()
        assertReplied("Ann", InputNameHolder::class, R.id.R1)
    }

    /** The bot's e-mail widget and the chat form's e-mail question each have their row. */
    private fun checkEmail(type: String, meta: String, rowClass: KClass<*>, fieldId: Int, containerId: Int) {
        val row = openWidget(type, meta, rowClass)
        // This address has no dot in its domain and is rejected.
        row.find<EditText>(fieldId).setText("ann@example")
        row.find<View>(R.id.a2).performClick()
        assertEquals("Please enter a valid email address", row.find<TextView>(R.id.P1).text.toString())
        assertEquals(View.VISIBLE, row.find<View>(R.id.P1).visibility)

        row.find<EditText>(fieldId).setText("ann@example.com")
        // The error hides as soon as a valid address is set, before any tap.
        assertEquals(View.GONE, row.find<View>(R.id.P1).visibility)
        row.find<View>(R.id.a2).performClick()
        assertReplied("ann@example.com", rowClass, containerId)
    }

    @Test
    fun aBotEmailWidgetSendsOnlyAValidAddress() =
        checkEmail("widget_input_email", """{"inputCard":{"type":"WidgetInputEmail"}}""", EmailInputViewHolder::class, R.id.c2, R.id.d2)

    /**
     * The same inputCard sent as a "text" message with isForm true is shown by InputEmailHolder
     * instead of EmailInputViewHolder.
     */
    @Test
    fun aFormEmailQuestionSendsOnlyAValidAddress() =
        checkEmail("text", """{"inputCard":{"type":"WidgetInputEmail"},"isForm":true}""", InputEmailHolder::class, R.id.N1, R.id.O1)

    @Test
    fun aPhoneNumberGoesWithTheDetectedOrPickedCountryCode() {
        val telephony = RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // The network country "in" yields the "+91" code shown once the row opens.
        shadowOf(telephony).setNetworkCountryIso("in")
        val row = openWidget("widget_input_telephone", """{"inputCard":{"type":"WidgetInputTelephone"}}""", TelephoneInputViewHolder::class)
        assertEquals("+91", row.find<TextView>(R.id.M1).text.toString())

        // The country picker opens as an AlertDialog listing over 200 entries.
        row.find<View>(R.id.K1).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.findViewById<RecyclerView>(R.id.W1)!!
        assertTrue(list.adapter!!.itemCount > 200)
        dialog.findViewById<EditText>(R.id.X1)!!.setText("germ")
        // The search filters after 20 ms of looper time, leaving exactly one entry.
        idle(20)
        assertEquals(1, list.adapter!!.itemCount)
        val germany = list.getChildAt(0)
        assertEquals("Germany (+49)", germany.find<TextView>(R.id.T3).text.toString())
        // Picking the entry replaces the row's code with "+49".
        germany.performClick()
        assertEquals("+49", row.find<TextView>(R.id.M1).text.toString())

        row.find<EditText>(R.id.Y1).setText("1512")
        row.find<View>(R.id.a2).performClick()
        // Four digits are rejected with an error; the eleven-digit number is accepted.
        assertEquals("Please enter a valid phone number", row.find<TextView>(R.id.P1).text.toString())
        row.find<EditText>(R.id.Y1).setText("15123456789")
        row.find<View>(R.id.a2).performClick()
        // The reply joins code and number with no space between.
        assertReplied("+4915123456789", TelephoneInputViewHolder::class, R.id.Z1)
    }

    @Test
    fun aPrefilledPhoneNumberGoesWithTheDetectedCountryCode() {
        val telephony = RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        shadowOf(telephony).setNetworkCountryIso("in")
        // The value from the meta fills the number field, and the detected code sits in front of
        // it.
        val row = openWidget("widget_input_telephone", """{"inputCard":{"type":"WidgetInputTelephone","value":"9876543210"}}""", TelephoneInputViewHolder::class)
        assertEquals("+91" to "9876543210", row.find<TextView>(R.id.M1).text.toString() to row.find<EditText>(R.id.Y1).text.toString())
        row.find<View>(R.id.a2).performClick()
        // The reply is the detected code followed directly by the prefilled number.
        assertReplied("+919876543210", TelephoneInputViewHolder::class, R.id.Z1)
    }

    @Test
    fun tappingAStarColoursItsStarsAndSendsTheRating() {
        val row = openWidget("widget_star_rating", """{"inputCard":{"level":5}}""", StarRatingViewHolder::class)
        // With level 5, five of the six listed star views show and the sixth is GONE.
        val stars = listOf(R.id.E8, R.id.G8, R.id.I8, R.id.K8, R.id.M8, R.id.O8).map { row.find<View>(it).visibility }
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE), stars)

        // The tapped view is the fourth in the list, so the rating sent is "4".
        row.find<View>(R.id.K8).performClick()
        // The expected filter uses the theme colour with SRC_ATOP; assertEquals relies on
        // PorterDuffColorFilter comparing colour and mode.
        val filled = PorterDuffColorFilter(ThemeUtils.getColor(activity, R.attr.Q), PorterDuff.Mode.SRC_ATOP)
        assertEquals(filled, row.find<ImageView>(R.id.J8).drawable.colorFilter)
        assertTrue(filled != row.find<ImageView>(R.id.L8).drawable.colorFilter)
        // The reply is awaited only after 150 ms of clock time has run.
        idle(150)
        assertReplied("4", StarRatingViewHolder::class, R.id.K2)
    }

    private fun options(row: View): List<TextView> {
        val flow = row.find<ViewGroup>(R.id.salesiq_options_layout)
        // Each option sits three first-children deep in its flow entry; the TextView's parent is
        // the tap target, and a different layout would break these casts.
        return (0 until flow.childCount).map { ((flow.getChildAt(it) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup }
            .map { it.getChildAt(0) as TextView }
    }

    @Test
    fun aSingleSelectionSendsTheTappedOptionAndItsVideoOpensTheLink() {
        val row = openWidget("widget_single_selection",
            """{"inputCard":{"options":["Sales","Support"]},"displayCard":{"type":"WidgetVideo","linkInfo":{"url":"https://example.com/v","thumbnailUrl":"https://example.com/t.png"}}}""",
            WidgetMessageHolder::class)
        // The video opens the linkInfo URL, read from the intent recorded on the application's
        // shadow.
        row.find<View>(R.id.video_container).performClick()
        assertEquals("https://example.com/v", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)

        assertEquals(listOf("Sales", "Support"), options(row).map { it.text.toString() })
        (options(row)[1].parent as View).performClick()
        assertReplied("Support", WidgetMessageHolder::class, R.id.salesiq_options_layout)
    }

    @Test
    fun aMultiSelectNeedsItsMinimumThenSendsTheChosenOnesAndItsImageOpensTheLink() {
        val row = openWidget("widget_multi_select",
            """{"inputCard":{"options":[{"id":"1","text":"Red"},{"id":"2","text":"Green"},{"id":"3","text":"Blue"}],"minimumSelection":2},
               "displayCard":{"image":"https://example.com/i.png","linkInfo":{"url":"https://example.com/shop"}}}""",
            WidgetMessageHolder::class)
        // The image opens the linkInfo URL, not the image URL.
        row.find<View>(R.id.salesiq_card_media).performClick()
        assertEquals("https://example.com/shop", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)

        (options(row)[0].parent as View).performClick()
        // With one option of the two required, submitting shows a toast and sends nothing.
        row.find<View>(R.id.salesiq_submit_layout).performClick()
        assertEquals("Please select at least 2 options", ShadowToast.getTextOfLatestToast())
        (options(row)[2].parent as View).performClick()
        row.find<View>(R.id.salesiq_submit_layout).performClick()
        // The chosen texts are joined with a comma and space; Red and Blue come in list order,
        // which is also the order tapped.
        assertReplied("Red, Blue", WidgetMessageHolder::class, R.id.salesiq_options_layout)
    }

    @Test
    fun aMultiSelectRowThatShowedIdOptionsSendsThePlainOptionsOfTheNextQuestion() {
        val row = openWidget("widget_multi_select", """{"inputCard":{"options":[{"id":"1","text":"Red"},{"id":"2","text":"Green"}]}}""", WidgetMessageHolder::class)
        // The second question arrives while the screen is already open.
        rule.server.postWidgetMessage(conversation.chatId, "bot-1", "widget_multi_select", "Size?", JsonParser.parseString("""{"inputCard":{"options":["S","M"]}}""").asJsonObject)
        // The chat opened again fetches the next question, which the screen already open shows too.
        Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.intent(Host.start(), conversation.chatId)).setup()
        // Both widget rows are bound before the old holder is reused.
        Host.waitFor { rows().count { it is WidgetMessageHolder } == 2 }
        // The row that showed the colours is bound to the sizes, as the list does when it recycles it.
        activity.adapter.onBindViewHolder(activity.viewHolder.messagesList.getChildViewHolder(row), rows().last { it is WidgetMessageHolder }.bindingAdapterPosition)
        // Bound to the sizes, the holder shows "S" and "M", not the colours; the exact reply list
        // proves only "M" was sent.
        assertEquals(listOf("S", "M"), options(row).map { it.text.toString() })
        (options(row)[1].parent as View).performClick()
        row.find<View>(R.id.salesiq_submit_layout).performClick()
        Host.waitFor { rows(); replies() == listOf("M") }
    }

    private fun touch(view: View, x: Float) {
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // DOWN and UP share one timestamp and one point, halfway down the view, so the view
            // reads them as a tap at x.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, view.height / 2f, 0))
        }
    }

    @Test
    fun aSliderSendsTheMovedValue() {
        val row = openWidget("widget_slider", """{"inputCard":{"values":["1","2","3","4","5"]}}""", WidgetSeekBarHolder::class)
        // Before any touch the text shows the first of the five values.
        assertEquals("1", row.find<TextView>(R.id.I2).text.toString())
        val slider = row.find<RangeSeekBar>(R.id.u8)
        // One pixel inside the right edge moves the slider to the last value, "5".
        touch(slider, slider.width - 1f)
        assertEquals("5", row.find<TextView>(R.id.I2).text.toString())
        row.find<View>(R.id.o1).performClick()
        assertReplied("5", WidgetSeekBarHolder::class, R.id.J2)
    }

    @Test
    fun aRangeSliderSendsTheRange() {
        val row = openWidget("widget_range_slider", """{"inputCard":{"values":["10","20","30","40"]}}""", WidgetSeekBarHolder::class)
        // Both thumbs start at the ends, giving "10 - 40".
        assertEquals("10 - 40", row.find<TextView>(R.id.I2).text.toString())
        val slider = row.find<RangeSeekBar>(R.id.u8)
        // One pixel left of the middle is nearer the second of the four values than the third, so
        // the low end moves to 20.
        touch(slider, slider.width / 2f - 1)
        assertEquals("20 - 40", row.find<TextView>(R.id.I2).text.toString())
        row.find<View>(R.id.o1).performClick()
        assertReplied("20 - 40", WidgetSeekBarHolder::class, R.id.J2)
    }

    /** Picks the slot in the picker over the chat, then submits it from the toolbar. */
    private fun pickSlot(slot: String) {
        // The picker is given 250 ms before its list is read.
        idle(250)
        val list = activity.findViewById<RecyclerView>(R.id.timeSlotList)
        // Chips from every group of the list are gathered into one list.
        val chips = (0 until list.childCount).flatMap { group ->
            val flow = list.getChildAt(group).find<ViewGroup>(R.id.slotChips)
            (0 until flow.childCount).map { flow.getChildAt(it) as TextView }
        }
        // Slots are matched by their displayed text, where the meta's "am" shows as "AM"; no match
        // throws NoSuchElementException.
        chips.first { it.text.toString() == slot }.performClick()
        idle(20)
        activity.findViewById<View>(R.id.timeSlotSubmit).performClick()
        idle(20)
    }

    @Test
    fun theOptionsRowOpensTheSlotPickerAndSendsThePickedSlot() {
        val row = openWidget("widget_timeslots", """{"inputCard":{"type":"WidgetTimeslots","timeSlots":["10:00 am","10:30 am"]}}""", OptionsCardViewHolder::class)
        // The row's prompt reads "Select a time slot".
        assertEquals("Select a time slot", row.find<TextView>(R.id.q1).text.toString())
        row.find<View>(R.id.r9).performClick()
        idle(250)
        activity.findViewById<View>(R.id.timeSlotSubmit).performClick()
        idle(20)
        // Submitting with no slot chosen leaves the picker showing.
        assertTrue(activity.findViewById<View>(R.id.timeSlotList).isShown)

        pickSlot("10:30 AM")
        // After a slot is submitted the picker's list is removed from the view tree.
        assertEquals(null, activity.findViewById<View>(R.id.timeSlotList))
        assertReplied("10:30 AM", OptionsCardViewHolder::class, R.id.r9)
        val reply = runBlocking { MessagesRepository.getInstance(activity.application).getMessages(conversation.chatId).first() }.last()
        // The stored reply keeps the WidgetTimeslots type rather than Text.
        assertEquals("10:30 AM" to Message.MessageType.WidgetTimeslots, reply.message to reply.messageType)
    }

    @Test
    fun theInputCardRowSendsADatedSlotWithTheTimeZonePickedFromTheSearch() {
        val row = openWidget("widget_timeslots",
            """{"inputCard":{"label":"Book a call","isTimeZone":true,"timeSlots":{"05/03/2026":["9:00 am"],"06/03/2026":["2:00 pm","3:00 pm"]}}}""",
            InputCardViewHolder2::class)
        // The meta's timeSlots is a map of date keys to times, and isTimeZone adds the zone
        // chooser opened below.
        row.find<View>(R.id.o1).performClick()
        idle(250)
        activity.findViewById<View>(R.id.timeZoneLayout).performClick()
        idle(20)
        // The search view sits somewhere inside the last fragment's toolbar; the query filters
        // without being submitted.
        findSearch(activity.supportFragmentManager.fragments.last().requireView().find(R.id.toolbar)).setQuery("kolkata", false)
        idle(20)
        val zones = activity.findViewById<RecyclerView>(R.id.timeZoneList)
        // "kolkata" leaves exactly one zone in the list.
        assertEquals(1, zones.childCount)
        zones.getChildAt(0).performClick()
        idle(20)
        assertEquals("GMT+05:30 India Standard Time (Kolkata)", activity.findViewById<TextView>(R.id.selectedTimeZone).text.toString())

        pickSlot("3:00 PM")
        // The reply joins the slot's date key and time, then the zone id after a comma.
        assertReplied("06/03/2026 3:00 PM, Asia/Kolkata", InputCardViewHolder2::class, R.id.o1)
    }

    /**
     * Searches depth first in child order; firstNotNullOf throws when nothing is found, so each
     * nested call is wrapped in runCatching to give null for a subtree without a SearchView, and
     * only the top call throws.
     */
    private fun findSearch(group: ViewGroup): SearchView = (0 until group.childCount).map { group.getChildAt(it) }.firstNotNullOf {
        it as? SearchView ?: (it as? ViewGroup)?.let { child -> runCatching { findSearch(child) }.getOrNull() }
    }

    @Test
    fun thePictureCardRowOpensItsImageAndTheSlotPicker() {
        val row = openWidget("widget_timeslots",
            """{"inputCard":{"type":"WidgetTimeslots","timeSlots":["11:00 am"]},"displayCard":{"image":"https://example.com/room.png"}}""",
            CardMessageViewHolder2::class)
        // The card's image opens its displayCard URL in an activity.
        row.find<View>(R.id.F1).performClick()
        val opened: Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("https://example.com/room.png", opened.dataString)

        // The picture card opens the same slot picker as the other timeslot rows.
        row.find<View>(R.id.o1).performClick()
        pickSlot("11:00 AM")
        assertReplied("11:00 AM", CardMessageViewHolder2::class, R.id.o1)
    }
}
