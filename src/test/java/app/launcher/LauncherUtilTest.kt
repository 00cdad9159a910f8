/*
 * Checks the floating launcher window shown over a host activity: where it first appears, the
 * unread badge, taps, dragging, snapping to an edge, dismissal by dropping it on a bar, and
 * refreshing the icon. Touches are built by hand with MotionEvent and sent to the launcher button,
 * while Robolectric's paused main looper is advanced by fake time so delayed work runs between
 * steps. Every activity a test builds is kept in opened so tearDown can destroy it after hiding
 * the launcher.
 */
package app.launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.ImageView
import android.widget.TextView
import com.zoho.livechat.android.Host
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ServerRule
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.provider.DatabaseUtility
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.ui.activities.SalesIQActivity
import com.zoho.livechat.android.utils.LauncherPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** The launcher over a host activity (320 x 470 px screen, 24 px status bar, 88 px launcher window). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LauncherUtilTest {

    @get:Rule
    val rule = ServerRule()

    private val opened = mutableListOf<ActivityController<*>>()
    /**
     * Down time of the current gesture; every event after ACTION_DOWN reuses it, as Android
     * expects within one touch sequence.
     */
    private var downTime = 0L

    @Before
    fun setUp() {
        rule.start()
        LauncherUtil.setLauncherVisible(true)
    }

    @After
    fun tearDown() {
        LauncherUtil.setLauncherVisible(false)
        // Destroys every activity the test built, not just the first one.
        opened.forEach { it.pause().stop().destroy() }
    }

    private fun openMain(): SalesIQActivity =
        Robolectric.buildActivity(SalesIQActivity::class.java).also { opened += it }.setup().get()

    /**
     * Runs main-looper tasks that come due within millis of fake time; 0 runs only what is due
     * now.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** The launcher window's root, or null when no launcher window is up. */
    private fun launcher(): View? =
        WindowManagerGlobal.getInstance().windowViews.firstOrNull { it.findViewById<View>(R.id.launcherButton) != null }

    /**
     * Window position from its layout params, in screen pixels, with y counted from below the
     * status bar.
     */
    private fun position(): Pair<Int, Int> = (launcher()!!.layoutParams as WindowManager.LayoutParams).let { it.x to it.y }

    private fun touch(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        if (action == MotionEvent.ACTION_DOWN) downTime = now
        launcher()!!.findViewById<View>(R.id.launcherButton)
            .dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, x, y, 0))
    }

    /** Presses the launcher's middle (screen coordinates), holds it and moves the finger by each step in turn. */
    private fun pressAndDrag(vararg steps: Pair<Int, Int>): Pair<Float, Float> {
        // Starts at the button's middle: 44 px in from the window's corner, plus 24 px on y to
        // turn window y into screen y.
        val (x, y) = position()
        var rawX = x + 44f
        var rawY = y + 24 + 44f
        touch(MotionEvent.ACTION_DOWN, rawX, rawY)
        // Holds the press for 150 ms of fake time before the first move.
        idle(150)
        for ((dx, dy) in steps) {
            rawX += dx
            rawY += dy
            touch(MotionEvent.ACTION_MOVE, rawX, rawY)
            // Each move is followed by 400 ms of fake time before the next one.
            idle(400)
        }
        return rawX to rawY
    }

    private fun saveChat(convId: String, unread: Int, attenderId: String? = null, imageKey: String? = null) =
        DatabaseUtility.syncConversation(SalesIQChat(convId, "chat-$convId", 2).apply {
            unreadCount = unread
            attenderid = attenderId
            attenderImgkey = imageKey
        })

    private fun iconColour(): Int {
        val icon = launcher()!!.findViewById<ImageView>(R.id.launcherIcon)
        val bitmap = Bitmap.createBitmap(icon.width, icon.height, Bitmap.Config.ARGB_8888)
        icon.drawable.setBounds(0, 0, icon.width, icon.height)
        icon.drawable.draw(Canvas(bitmap))
        // Samples the icon's centre pixel; the mask drops alpha so the result compares as a
        // 0xRRGGBB value.
        return bitmap.getPixel(icon.width / 2, icon.height / 2) and 0xFFFFFF
    }

    @Test
    fun showsOverTheHostActivityAtTheDefaultPlaceWithTheUnreadCount() {
        saveChat("c1", 2)
        saveChat("c2", 3)
        openMain()
        idle()
        // Default place: x 320 - 88 = 232 at the right edge, and y (470 - 24 - 88) / 2 = 179,
        // centred in the height below the status bar.
        assertEquals(320 - 88 to (470 - 24 - 88) / 2, position())
        val badge = launcher()!!.findViewById<TextView>(R.id.launcherBadge)
        assertEquals(View.VISIBLE, badge.visibility)
        // The badge sums the unread counts of all chats: 2 + 3 = 5.
        assertEquals("5", badge.text.toString())
    }

    @Test
    fun tapOpensTheChatScreen() {
        val main = openMain()
        idle()
        val (x, y) = position()
        // y + 68 is 24 for the status bar plus 44 to reach the button's middle.
        touch(MotionEvent.ACTION_DOWN, x + 44f, y + 68f)
        touch(MotionEvent.ACTION_UP, x + 44f, y + 68f)
        idle(150)
        assertEquals(ChatActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // A tap opens ChatActivity and leaves the launcher at its default place, (232, 179).
        assertEquals(320 - 88 to 179, position())
    }

    @Test
    fun dragMovesReleaseSnapsToTheNearerEdgeAndThePlaceIsRestoredNextTime() {
        openMain()
        idle()
        val (rawX, rawY) = pressAndDrag(20 to -60)
        // From (232, 179), a move of (20, -60) lands at (252, 119); while dragging, x may pass the
        // 232 right limit.
        assertEquals(252 to 119, position())
        touch(MotionEvent.ACTION_UP, rawX, rawY)
        idle(1000)
        // Released in the right half: snapped to the right edge, kept inside the screen.
        assertEquals(232 to 119, position())
        assertEquals(LauncherViewTag(232, 119), LauncherPreferences.getLauncherPosition())

        opened.removeAt(0).pause().stop().destroy()
        assertNull(launcher())
        openMain()
        idle()
        assertEquals(232 to 119, position())
    }

    @Test
    fun releaseInTheLeftHalfSnapsLeftAndDraggingStopsAtTheTop() {
        openMain()
        idle()
        val (rawX, rawY) = pressAndDrag(-150 to -500)
        // 232 - 150 = 82, while 179 - 500 is held at 0, the top.
        assertEquals(82 to 0, position())
        touch(MotionEvent.ACTION_UP, rawX, rawY)
        idle(1000)
        // At x 82 the launcher's middle is 126, left of the 160 midline, so it snaps to x 0.
        assertEquals(0 to 0, position())
        assertEquals(LauncherViewTag(0, 0), LauncherPreferences.getLauncherPosition())
    }

    @Test
    fun draggingOntoTheDismissBarDocksAndReleaseHidesTheLauncher() {
        val main = openMain()
        idle()
        val bar = main.findViewById<View>(R.id.launcherDismissBar)
        assertEquals(View.GONE, bar.visibility)
        // The first move shows the dismiss bar; the dismiss button's top is at y 362 under the
        // status bar, its middle at x 160.
        val (rawX, rawY) = pressAndDrag(-30 to -20, -86 to 141)
        assertEquals(View.VISIBLE, bar.visibility)
        // The two moves would reach (116, 300); x 116 = 160 - 44 centres it on the dismiss button,
        // and y is pulled to 350 as it docks over the button.
        assertEquals(160 - 44 to 362 - 12, position())
        touch(MotionEvent.ACTION_UP, rawX, rawY)
        idle(1000)
        // Releasing while docked removes the launcher window, hides the bar again and records that
        // it was dragged away.
        assertNull(launcher())
        assertEquals(View.GONE, bar.visibility)
        assertTrue(LauncherPreferences.isDismissedByDrag())

        // Hidden over later activities until the host app asks again.
        openMain()
        idle()
        assertNull(launcher())
        LauncherUtil.setLauncherVisible(true)
        assertFalse(LauncherPreferences.isDismissedByDrag())
        // Asking again clears the flag and shows the launcher at its default place, not where it
        // was docked.
        assertEquals(320 - 88 to 179, position())
    }

    @Test
    fun refreshShowsTheAttendersImageElseTheDefaultIconAndTheNewCount() {
        openMain()
        idle()
        // No chat has an attender yet, so the icon shows the default image with centre 0xFFFFFF
        // and the badge is hidden.
        assertEquals(0xFFFFFF, iconColour())
        assertEquals(View.GONE, launcher()!!.findViewById<View>(R.id.launcherBadge).visibility)

        rule.server.setPhoto("op-7", 0x2E7D32)
        saveChat("c1", 4, "op-7", "key-1")
        LauncherUtil.refresh()
        // The photo loads in the background, so the looper is stepped until the icon's centre
        // shows the served colour.
        Host.waitFor { idle(20); iconColour() == 0x2E7D32 }
        assertEquals("4", launcher()!!.findViewById<TextView>(R.id.launcherBadge).text.toString())

        // A later chat whose attender has no photo brings back the default icon.
        saveChat("c2", 0, "op-8", null)
        LauncherUtil.refresh()
        Host.waitFor { idle(20); iconColour() == 0xFFFFFF }
    }

    @Test
    fun noLauncherBeforeTheHostAsksNorOverTheChatScreen() {
        LauncherUtil.setLauncherVisible(false)
        openMain()
        idle()
        assertNull(launcher())
        LauncherUtil.setLauncherVisible(true)
        assertTrue(launcher() != null)

        Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.intent(Host.start(), null)).also { opened += it }.setup()
        idle()
        // After the chat screen opens, exactly one window holding a launcher button is registered.
        assertEquals(1, WindowManagerGlobal.getInstance().windowViews.count { it.findViewById<View>(R.id.launcherButton) != null })
        LauncherUtil.setLauncherVisible(false)
        assertNull(launcher())
    }
}
