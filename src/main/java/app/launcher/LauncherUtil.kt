/*
 * Shows a floating chat launcher as a separate window over each activity of the host app, and lets
 * the visitor drag it onto a dismiss bar at the bottom of the activity's content to take it away.
 * setLauncherVisible and refresh use the request flag, the stored drag dismissal and the activity
 * on screen to decide whether a launcher window is created, shown or hidden. createLauncher adds
 * that window and wires a LauncherTouchListener to its button. The listener turns a tap into
 * opening the chat and a held touch into a drag that moves the window through
 * WindowManager.updateViewLayout, reveals the dismiss bar, docks onto the dismiss button and snaps
 * to a side edge on release. State lives in the object and is shared by every launcher: the
 * launcher views by activity, the current views, one gesture detector, the hold-check flag and the
 * dismiss-animation flag, with coroutines running on Dispatchers.Main.
 */
package app.launcher

import extensions.hide
import extensions.show
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.animation.Animator
import android.animation.Animator.AnimatorListener
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Outline
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.Manifest
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.os.Build
import android.os.Looper
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.view.doOnLayout
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.provider.DatabaseUtility
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.LauncherPreferences
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.salesiqembed.android.tracking.UTSUtil
import display.ViewUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import math.MathUtils.clamp
import resources.ResourceCompat
import display.ViewUtils.displayWidth
import display.ViewUtils.dpToPx
import display.ViewUtils.statusBarHeight

object LauncherUtil {

    /**
     * Turns touches on the launcher button into taps, drags and docking. yBound is the y bound
     * handed to clamp while dragging (createLauncher passes screenHeight minus the launcher
     * height), and layout is the button whose elevation and outline change during a drag.
     * Positions are read from and written to currentLauncherViews, not to views held by this
     * instance.
     */
    class LauncherTouchListener(private val yBound: Int, private val layout: FrameLayout) :
        View.OnTouchListener {
        /**
         * The window position at ACTION_DOWN; every move adds the raw finger delta to it, e.g. x
         * 500 with a touch-down at rawX 520 and a move to rawX 470 gives newX 450.
         */
        private var initialX = 0
        private var initialY = 0
        /**
         * The latest position computed by ACTION_MOVE, updated even before a drag starts;
         * UpdatePositionAction reads it to put the launcher back under the finger.
         */
        var lastX: Int = 0
        var lastY: Int = 0
        private var touchDownRawX = 0f
        private var touchDownRawY = 0f
        /**
         * True while the launcher sits over the dismiss button; a release in that state takes the
         * launcher down instead of snapping it to an edge.
         */
        private var isDocked = false
        /**
         * Set by handleDrag once a drag starts and cleared on ACTION_UP; while it is true, a tap
         * reported by the gesture detector does not open the chat.
         */
        private var isDragging = false
        private var animator: ValueAnimator? = null
        /**
         * Cached result of getDismissButton, cleared after a docked release.
         */
        private var dismissButton: View? = null
        /**
         * False from ACTION_DOWN to ACTION_UP; the delayed hold check reads it to decide whether
         * the finger is still down.
         */
        private var isReleased = true

        /**
         * Gives the button an oval outline matching its bounds, so the elevation shadow added
         * while dragging is round.
         */
        class CircleOutlineProvider : ViewOutlineProvider() {
            override fun getOutline(view: View?, outline: Outline?) {
                outline?.setOval(0, 0, view?.width ?: 0, view?.height ?: 0)
                outline?.setAlpha(1.0f)
            }
        }

        /**
         * Moves every other launcher window to the position given by [sourceLayoutParams].
         */
        fun syncLaunchers(views: LauncherViews, sourceLayoutParams: WindowManager.LayoutParams) {
            // Each stored launcher except the source receives the source's x and y, so launchers
            // over other activities sit at the same spot.
            for ((_, otherViews) in launchersMapView.entries.reversed()) {
                if (otherViews.rootLayout != null && otherViews.rootLayout != views.rootLayout) {
                    val otherLayoutParams =
                        otherViews.rootLayout!!.layoutParams as WindowManager.LayoutParams
                    otherLayoutParams.x = sourceLayoutParams.x
                    otherLayoutParams.y = sourceLayoutParams.y
                    windowManager?.updateViewLayout(otherViews.rootLayout, otherLayoutParams)
                }
            }
        }

        /**
         * The shared gesture detector sees every event first. When it reports a single tap and no
         * drag is running, the chat opens; all other events go through the action cases below.
         * Returning true for down, move and up keeps this listener receiving the rest of the
         * gesture.
         */
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            LiveChatUtil.log("Launcher event ${event.action}")
            if (gestureDetector?.onTouchEvent(event) == true && !isDragging) {
                isReleased = true
                LiveChatUtil.log("Launcher released onTouchEvent")
                // A failure while opening the chat is only logged, and the touch still counts as
                // handled.
                runCatching {
                    LiveChatUtil.openChat(
                        currentActivity, false, true,
                        UTSUtil.shouldWaitForWidgetInteractionTrigger()
                    )
                }.onFailure { error ->
                    LiveChatUtil.log(error)
                }
                return true
            } else {
                // Without a current launcher nothing below runs and the event falls through to
                // return false.
                currentLauncherViews?.let { views ->
                    LiveChatUtil.log("Launcher ${event.action}")
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            LiveChatUtil.log("Launcher action down")
                            isReleased = false
                            // Set before the delayed check starts; the object-level flag is shared
                            // by every launcher.
                            isHoldCheckPending = true
                            // Dragging starts only if the finger is still down 100 ms after
                            // ACTION_DOWN, so a quick tap never moves the launcher.
                            // isHoldCheckPending stays true during that wait, which keeps ACTION_MOVE
                            // from calling handleDrag early.
                            coroutineScope.launch {
                                delay(100L)
                                if (!isReleased)
                                    handleDrag(event)
                                isHoldCheckPending = false

                            }
                            // The touch-down window position is the base for all later move
                            // deltas.
                            views.layoutParams?.let {
                                initialX = it.x
                                initialY = it.y
                            }
                            touchDownRawX = event.rawX
                            touchDownRawY = event.rawY

                            return true
                        }

                        // Consumed without any effect.
                        MotionEvent.ACTION_OUTSIDE -> {
                            return true
                        }

                        MotionEvent.ACTION_MOVE -> {
                            LiveChatUtil.log("Launcher moving")
                            // The target position is recorded on every move, even while the hold
                            // check is still pending, so lastX and lastY always follow the finger.
                            val newX = initialX + (event.rawX - touchDownRawX).toInt()
                            val newY = initialY + (event.rawY - touchDownRawY).toInt()
                            lastX = newX
                            lastY = newY
                            if (!isHoldCheckPending)
                                handleDrag(event)
                            return true
                        }

                        MotionEvent.ACTION_UP -> {
                            LiveChatUtil.log("Launcher released")
                            isReleased = true
                            isDragging = false
                            // Taken once for this release, so the steps below use a single value.
                            val dragDismissEnabled = isDragDismissEnabled
                            if (dragDismissEnabled) {
                                if (views.layoutParams != null) {
                                    // A docked release first centres the window over the dismiss
                                    // button, 12 dp above its top. It skips the haptic tick. For
                                    // example, a display 1080 wide and a launcher 160 wide give x
                                    // = 540 - 80 = 460.
                                    if (isDocked) {
                                        resetLauncherMargins(false)
                                        views.layoutParams?.let { params ->
                                            params.x =
                                                (displayWidth() / 2) - (views.rootLayout!!.measuredWidth / 2)
                                            params.y = getScreenY() - dpToPx(12f)
                                            windowManager?.updateViewLayout(
                                                views.rootLayout,
                                                views.layoutParams
                                            )
                                        }
                                    }
                                }
                                // Clears the animation flag and stops any animateTo run. The
                                // forced hide of the dismiss bar that follows also slides the
                                // launcher down when it is docked.
                                setDragDismissingActive(false)
                                cancelAnimation()
                                updateLauncherAppearance(
                                    isDragDismissing = false,
                                    isDocked = isDocked,
                                    released = true
                                )
                            }
                            views.layoutParams?.let { params ->
                                resetElevation()

                                // The docked case records the drag dismissal, so refresh keeps the
                                // launcher hidden until setLauncherVisible(true) clears it. The
                                // window then slides straight down by the bar height plus its
                                // bottom margin.
                                if (dragDismissEnabled && isDocked) {
                                    isDocked = false
                                    dismissButton = null
                                    com.zoho.livechat.android.utils.LauncherPreferences.setDismissedByDrag(true)
                                    animateSnap(
                                        views.rootLayout,
                                        params.x,
                                        params.x,
                                        params.y,
                                        views.bottomBar!!.measuredHeight + params.y + bottomPadding
                                    )
                                } else {
                                    // An undocked release snaps to the nearer side based on where
                                    // the finger lifts, and y stays the same. On a 1080 px screen,
                                    // a lift at rawX 700 animates x from 700 to 1080, and a lift
                                    // at rawX 300 with an icon 150 wide animates from 150 to 0.
                                    // SnapToEdgeListener then caps x at the screen width minus the
                                    // launcher width.
                                    val endX: Int
                                    val startX: Int
                                    val startY = params.y
                                    if (event.rawX.toInt() > (screenWidth / 2)) {
                                        startX = event.rawX.toInt()
                                        endX = screenWidth
                                    } else {
                                        startX = event.rawX.toInt() - views.iconView!!.width
                                        endX = 0
                                    }
                                    animateSnap(
                                        view = views.rootLayout,
                                        startY = startY,
                                        endY = startY,
                                        startX = startX,
                                        endX = endX
                                    )
                                    // SyncLaunchersCoroutine does its work in its constructor: it
                                    // saves this position and later moves the other launchers to
                                    // it.
                                    coroutineScope.launch {
                                        SyncLaunchersCoroutine(views, params)
                                    }
                                }
                            }
                            return true

                        }

                        else -> {}
                    }
                }
            }
            // Reached for unhandled actions or when there is no current launcher; the event is not
            // consumed.
            return false
        }

        /**
         * The dismiss button's top on screen, minus the status bar height, which puts it in the
         * same coordinates as the window's y. Without a button the location stays 0, and the
         * result is minus the status bar height.
         */
        private fun getScreenY(): Int {
            val location = IntArray(2)
            getDismissButton()?.getLocationOnScreen(location)
            return location[1] - statusBarHeight()
        }

        /**
         * The dismiss button's left edge on screen, or 0 when there is no button.
         */
        private fun getScreenX(): Int {
            val location = IntArray(2)
            getDismissButton()?.getLocationOnScreen(location)
            return location[0]
        }

        /**
         * Looks up the button in the current launcher's dismiss bar and keeps it until a docked
         * release clears the cache.
         */
        fun getDismissButton(): View? {
            if (dismissButton == null) {
                dismissButton =
                    currentLauncherViews?.bottomBar?.findViewById<View?>(R.id.dismissButton)
            }
            return dismissButton
        }

        /**
         * Runs from the hold check and from every ACTION_MOVE after it. A drag starts only when
         * the computed position lies inside the window's current rectangle. With the window still
         * at x 900 and 160 px wide, a finger 20 px right of the touch-down gives newX 920, which
         * is inside.
         */
        private fun handleDrag(event: MotionEvent) {
            currentLauncherViews?.let { views ->
                val bound = yBound
                // The launcher's height sets the vertical extent of the drag-start hit box.
                val launcherHeight = views.rootLayout!!.measuredHeight
                val newX = initialX + (event.rawX - touchDownRawX).toInt()
                var newY = initialY + (event.rawY - touchDownRawY).toInt()
                if (!isDragging && views.layoutParams != null && newX in views.layoutParams!!.x..(views.layoutParams!!.x + views.rootLayout!!.measuredWidth) && newY in views.layoutParams!!.y..(views.layoutParams!!.y + launcherHeight)
                ) {
                    // Marks the drag, raises the button with a round shadow and gives a haptic
                    // tick; a refused tick is logged with the API level and whether VIBRATE is
                    // granted.
                    isDragging = true
                    applyDraggingStyle()
                    if (!views.rootLayout!!.performHapticFeedback(
                            HapticFeedbackConstants.VIRTUAL_KEY,
                            HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                        )
                    ) {
                        LiveChatUtil.log(
                            "Haptic feedback failed, API: ${Build.VERSION.SDK_INT}, vibration permission status: ${
                                ContextCompat.checkSelfPermission(
                                    application,
                                    Manifest.permission.VIBRATE
                                ) == PackageManager.PERMISSION_GRANTED
                            }"
                        )
                    }
                }
                if (isDragging) {
                    // While docked the window stays over the button. Otherwise it follows the
                    // finger, with y passed through clamp against yBound.
                    if (!isDocked) {
                        views.layoutParams?.let {
                            it.y = clamp(newY, bound)
                            it.x = newX
                            windowManager?.updateViewLayout(
                                views.rootLayout,
                                views.layoutParams
                            )
                        }
                    }
                    // The dismiss hit box: x runs from the button's left minus the launcher width
                    // plus 4 dp to the button's right minus 4 dp, so the launcher must overlap the
                    // button by at least 4 dp. For example, a button at 480 that is 120 wide, a
                    // launcher 160 wide and 10 px for 4 dp give 330 to 590. Vertically, the
                    // launcher's bottom must be at or below the button's top.
                    if (isDragDismissEnabled) {
                        val button = getDismissButton()
                        if (button != null) {

                            val buttonWidth = button.measuredWidth
                            val startX = getScreenX() - views.rootLayout!!.measuredWidth + dpToPx(4f)
                            val dragViewY = getScreenY()
                            val launcherBottomY = newY + launcherHeight
                            val endX = startX + buttonWidth + views.rootLayout!!.measuredWidth - dpToPx(4f) - dpToPx(4f)
                            // Asks on every move to show the dismiss bar; animateDismissViews
                            // ignores the request while its animation runs or once the bar is
                            // visible.
                            updateLauncherAppearance(
                                isDragDismissing = true,
                                isDocked = false
                            )
                            LiveChatUtil.log(
                                "Launcher start: $startX end: $endX dragViewY: $dragViewY launcher bottom position: $launcherBottomY"
                            )
                            if (launcherBottomY >= dragViewY && newX <= endX && newX >= startX) {
                                // Docks only on first entry. It drops the shadow, hides the badge
                                // and animates to the centre above the button. When the animation
                                // ends, the button margins go to 0 with a haptic tick.
                                if (!isDocked) {
                                    resetElevation()
                                    isDocked = true
                                    views.badgeView?.alpha = 0f
                                    animateTo(
                                        view = views.rootLayout,
                                        startX = views.layoutParams!!.x,
                                        endX = (displayWidth() / 2) - (views.rootLayout!!.measuredWidth / 2),
                                        startY = views.layoutParams!!.y,
                                        endY = dragViewY - dpToPx(12f),
                                        onEnd = {
                                            resetLauncherMargins()
                                        }
                                    )
                                }
                            } else {
                                // Undocks: the shadow and badge return, the button's margins
                                // shrink to 4 dp, and the launcher animates back to this move's
                                // position. It then jumps to lastX and lastY, in case the finger
                                // kept moving during the 150 ms animation.
                                if (isDocked) {
                                    applyDraggingStyle()
                                    views.badgeView?.alpha = 1f
                                    val condensedMargin = dpToPx(4f)
                                    val layoutParams = button.layoutParams as ViewGroup.MarginLayoutParams
                                    if (views.bottomBar?.resources?.getDimension(R.dimen.dismissButtonDraggingMargin) != null) {
                                        layoutParams.marginStart = condensedMargin
                                        layoutParams.marginEnd = condensedMargin
                                        layoutParams.topMargin = condensedMargin
                                        layoutParams.bottomMargin = condensedMargin
                                    }
                                    getDismissButton()!!.layoutParams = layoutParams
                                    animateTo(
                                        view = views.rootLayout,
                                        startX = views.layoutParams!!.x,
                                        endX = newX,
                                        startY = views.layoutParams!!.y,
                                        endY = newY,
                                        onEnd = {
                                            LauncherUtil.moveLauncherToLastTouch()
                                        }
                                    )
                                }
                                isDocked = false
                            }
                        }
                    }
                }
            }
        }

        /**
         * While dragging: 8 dp elevation with a round outline. resetElevation below returns to no
         * elevation and the background outline.
         */
        private fun applyDraggingStyle() {
            layout.elevation = dpToPx(8f).toFloat()
            layout.outlineProvider = CircleOutlineProvider()
        }

        private fun resetElevation() {
            layout.elevation = 0f
            layout.outlineProvider = ViewOutlineProvider.BACKGROUND
        }

        /**
         * Cancels any earlier animateTo run, then animates x and y together over 150 ms with
         * acceleration, writing into the current launcher's layout params on each frame. onEnd
         * runs from the update listener on a frame whose values equal the end values, not from an
         * end listener, so a canceled run does not call it.
         */
        fun animateTo(
            view: View?,
            startX: Int,
            endX: Int,
            startY: Int,
            endY: Int,
            onEnd: () -> Unit
        ) {
            val pvhX = PropertyValuesHolder.ofInt("x", startX, endX)
            val pvhY = PropertyValuesHolder.ofInt("y", startY, endY)
            cancelAnimation()
            animator = ValueAnimator.ofPropertyValuesHolder(pvhX, pvhY).apply {
                interpolator = AccelerateInterpolator()
                addUpdateListener { animation ->
                    currentLauncherViews?.let {
                        it.layoutParams?.x = animation.getAnimatedValue("x") as Int
                        it.layoutParams?.y = animation.getAnimatedValue("y") as Int
                        windowManager?.updateViewLayout(
                            view,
                            it.layoutParams
                        )
                        if (it.layoutParams?.y == endY && it.layoutParams?.x == endX)
                            onEnd()
                    }
                }
                duration = 150L
                start()
            }
        }

        /**
         * Unlike animateTo, this animator is not kept in the animator field, so cancelAnimation
         * does not stop it. It writes to the given view's own layout params over 160 ms. At the
         * end it passes the launcherButton height and the launcherInset dimension to
         * SnapToEdgeListener, which bounds the final position.
         */
        fun animateSnap(
            view: View?,
            startX: Int,
            endX: Int,
            startY: Int,
            endY: Int
        ) {
            view?.let { launcher ->
                val inset = launcher.resources.getDimension(R.dimen.launcherInset).toInt()
                val buttonHeight =
                    launcher.findViewById<View>(R.id.launcherButton).measuredHeight

                val pvhX = PropertyValuesHolder.ofInt("x", startX, endX)
                val pvhY = PropertyValuesHolder.ofInt("y", startY, endY)
                ValueAnimator.ofPropertyValuesHolder(pvhX, pvhY).apply {
                    interpolator = LinearInterpolator()
                    addUpdateListener { animation ->
                        val params = launcher.layoutParams as WindowManager.LayoutParams
                        params.x = animation.getAnimatedValue("x") as Int
                        params.y = animation.getAnimatedValue("y") as Int

                        windowManager!!.updateViewLayout(launcher, params)
                    }
                    addListener(
                        SnapToEdgeListener(
                            buttonHeight,
                            inset,
                            launcherView = launcher

                        )
                    )
                    duration = 160L
                    start()
                }
            }
        }

        /**
         * Affects only the animateTo animator.
         */
        private fun cancelAnimation() {
            if (animator?.isRunning == true || animator?.isStarted == true) {
                animator?.cancel()
            }
        }

        /**
         * Sets all four dismiss button margins to 0 for the docked look and, by default, gives a
         * haptic tick; the docked release passes false so it stays silent.
         */
        private fun resetLauncherMargins(inHaptics: Boolean = true) {
            getDismissButton()!!.let { button ->
                val condensedMargin = 0
                val layoutParams = button.layoutParams as ViewGroup.MarginLayoutParams
                if (currentLauncherViews?.bottomBar?.resources?.getDimension(R.dimen.dismissButtonMargin) != null) {
                    layoutParams.marginStart = condensedMargin
                    layoutParams.marginEnd = condensedMargin
                    layoutParams.topMargin = condensedMargin
                    layoutParams.bottomMargin = condensedMargin
                }
                getDismissButton()!!.layoutParams = layoutParams
            }
            if (inHaptics)
                currentLauncherViews?.rootLayout?.performHapticFeedback(
                    HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                )
        }
    }


    /**
     * A [GestureDetector.SimpleOnGestureListener] that reports every single tap as handled.
     */
    class SingleTapListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Returning true makes GestureDetector.onTouchEvent return true for the up event of a tap,
         * and onTouch treats that as a click.
         */
        override fun onSingleTapUp(event: MotionEvent): Boolean = true
    }

    /**
     * A function object that puts the launcher window at the touch listener's lastX and lastY when
     * invoked.
     */
    private class UpdatePositionAction(
        private val views: LauncherViews,
        private val touch: LauncherTouchListener
    ) : () -> Unit {
        override fun invoke() {
            applyLayoutParams()
        }

        /**
         * Moves the launcher window to the last recorded touch position.
         */
        private fun applyLayoutParams() {
            views.layoutParams!!.let { layoutParams ->
                layoutParams.y = touch.lastY
                layoutParams.x = touch.lastX
                windowManager?.updateViewLayout(views.rootLayout, views.layoutParams)
            }
        }
    }

    /**
     * An [AnimatorListener] that keeps the launcher window inside the screen bounds when the
     * animation ends and persists the new position.
     */
    private class SnapToEdgeListener(
        private val topOffset: Int,
        private val margin: Int,
        private val launcherView: View
    ) : AnimatorListener {
        override fun onAnimationStart(animator: Animator) = Unit

        /**
         * Also runs after a cancel, as Android calls onAnimationEnd then too. x is capped at the
         * screen width minus the launcher width. y is kept between 0 and bottomY, where
         * screenHeight 2200, a button height of 160 and a margin of 16 give 2008. The saved y is
         * scaled by lastUsedY / bottomY: a stored 1000, bottomY 2000 and y 1500 save 750.
         */
        override fun onAnimationEnd(animator: Animator) {
            if (!(currentLauncherViews == null || currentLauncherViews!!.layoutParams == null)) {
                val orientation: Int = application.resources.configuration.orientation
                val lastUsedY: Int = LauncherPreferences.getLastUsedY()
                var bottomY: Int =
                    (screenHeight - topOffset) - (margin * 2)
                // Only in landscape is the keyboard height taken off the lowest allowed Y.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    bottomY -= ViewUtils.getKeyboardHeight()
                }

                currentLauncherViews!!.layoutParams!!.x =
                    (screenWidth - launcherView.measuredWidth).coerceAtMost(
                        currentLauncherViews!!.layoutParams!!.x
                    )
                currentLauncherViews!!.layoutParams!!.y =
                    bottomY.coerceAtMost(currentLauncherViews!!.layoutParams!!.y).coerceAtLeast(0)
                windowManager?.updateViewLayout(launcherView, currentLauncherViews!!.layoutParams)

                LauncherPreferences.setLastUsedXY(
                    currentLauncherViews!!.layoutParams!!.x.coerceAtLeast(0),
                    ((lastUsedY.toFloat() / bottomY.toFloat()) *
                            currentLauncherViews!!.layoutParams!!.y)
                        .toInt()
                        .coerceAtLeast(0)
                )
            }
        }

        override fun onAnimationCancel(animator: Animator) = Unit

        override fun onAnimationRepeat(animator: Animator) = Unit
    }

    /**
     * Offsets the launcher root view by how far the animated value has moved from [startY].
     */
    private fun applyAnimatedTranslation(views: LauncherViews, startY: Int, animator: ValueAnimator) {
        // Moves the view, not the window. For example, a start of 1500 and an animated value of
        // 1620 give translationY 120, while the window params stay the same.
        views.rootLayout?.translationY = (animator.animatedValue as Float) - startY.toFloat()
    }

    /**
     * Slides the dismiss bar in or out by its height plus bottom margin and fades the scrim with
     * it, both over 200 ms. For example, a bar 200 high with a margin of 40 slides between 240 and
     * 0. Unless force is set, a call made while a dismiss animation runs is dropped. moveLauncher
     * also slides the launcher down while hiding.
     */
    private fun animateDismissViews(
        scope: CoroutineScope,
        force: Boolean,
        showViews: Boolean,
        moveLauncher: Boolean
    ) {
        if (!force && isDragDismissingActive()) return
        val views = currentLauncherViews ?: return
        val bottomBar = views.bottomBar ?: return

        val dismissHeight = (bottomBar.measuredHeight + bottomPadding).toFloat()
        val slideStart: Float
        val slideEnd: Float

        if (showViews) {
            slideStart = dismissHeight
            slideEnd = 0.0f
        } else {
            slideStart = 0.0f
            slideEnd = dismissHeight
        }

        if (showViews) {
            // Showing only runs from a gone bar and hiding only from a visible one, so repeated
            // calls in the same direction are ignored.
            if (views.bottomBar?.visibility != View.GONE) return
            // The badge is hidden while the bar slides in and fades back in afterwards.
            views.badgeView?.alpha = 0.0f
            views.dismissView?.show()
            views.bottomBar?.show()
            // Starts fully below its resting place so the slide begins off its spot.
            views.bottomBar?.translationY = dismissHeight
        } else {
            if (views.bottomBar?.visibility != View.VISIBLE) return
            views.badgeView?.alpha = 0.0f
            views.bottomBar?.translationY = 0.0f
        }

        // Cleared by FadeInEndListener after showing, or by whichever hide end listener finishes
        // first.
        setDragDismissingActive(true)

        val alphaFrom = if (showViews) 0.0f else 1.0f
        val alphaTarget = if (showViews) 1.0f else 0.0f

        val parentViewAnimator = ObjectAnimator.ofFloat(views.bottomBar, "translationY", slideStart, slideEnd)
        parentViewAnimator.setDuration(200L)
        parentViewAnimator.setInterpolator(DecelerateInterpolator())

        val dismissScrimViewAnimator = ObjectAnimator.ofFloat(views.dismissView, "alpha", alphaFrom, alphaTarget)
        dismissScrimViewAnimator.setDuration(200L)
        dismissScrimViewAnimator.setInterpolator(DecelerateInterpolator())

        // The badge fade-in starts 100 ms into the 200 ms slide and lasts 150 ms.
        if (showViews) {
            scope.launch {
                delay(200L - 100L)
                val badgeFadeIn = ObjectAnimator.ofFloat(views.badgeView, "alpha", 0.0f, 1.0f)
                badgeFadeIn.setDuration(150L)
                badgeFadeIn.setInterpolator(DecelerateInterpolator())
                badgeFadeIn.addListener(FadeInEndListener(views))
                badgeFadeIn.start()
            }
        } else {
            // The end listeners leave the bar gone and shifted down and the scrim gone at alpha 0,
            // which is the state the next show expects.
            parentViewAnimator.addListener(SlideOutEndListener(views, dismissHeight))
            dismissScrimViewAnimator.addListener(ScrimFadeOutEndListener(views, alphaTarget))
            // Only a docked release sets this. The launcher view drops by the same height as the
            // bar, and its end listener removes the launcher.
            if (moveLauncher) {
                val startLaunchY = views.layoutParams!!.y
                val bounceAnimator = ValueAnimator.ofFloat(
                    views.layoutParams!!.y.toFloat(),
                    views.layoutParams!!.y + dismissHeight
                )
                bounceAnimator.setDuration(200L)
                bounceAnimator.setInterpolator(DecelerateInterpolator())
                bounceAnimator.addUpdateListener { animator ->
                    applyAnimatedTranslation(views, startLaunchY, animator)
                }
                bounceAnimator.addListener(ResetPositionListener())
                bounceAnimator.start()
            }
        }

        dismissScrimViewAnimator.start()
        parentViewAnimator.start()
    }

    /**
     * Attached only to the launcher's downward slide on a docked release.
     */
    class ResetPositionListener : AnimatorListener {
        override fun onAnimationStart(animator: Animator) = Unit

        override fun onAnimationEnd(animator: Animator) {
            // Removes the launcher once the bounce ends, then re-saves the stored X and Y
            // unchanged.
            removeLauncher(currentActivity)
            LauncherPreferences.setLastUsedXY(LauncherPreferences.getLastUsedX(), LauncherPreferences.getLastUsedY())
        }

        override fun onAnimationCancel(animator: Animator) = Unit

        override fun onAnimationRepeat(animator: Animator) = Unit
    }

    /**
     * Ends the show animation: the badge is fully visible and new dismiss-bar requests are
     * accepted again.
     */
    class FadeInEndListener(private val views: LauncherViews) : AnimatorListener {
        override fun onAnimationStart(animator: Animator) = Unit

        override fun onAnimationEnd(animator: Animator) {
            views.badgeView?.alpha = 1.0f
            setDragDismissingActive(false)
        }

        override fun onAnimationCancel(animator: Animator) = Unit

        override fun onAnimationRepeat(animator: Animator) = Unit
    }
    /**
     * Ends the scrim fade-out by hiding the scrim, leaving its alpha at the target and clearing
     * the animation flag.
     */
    class ScrimFadeOutEndListener(
        private val views: LauncherViews,
        private val endAlpha: Float) : AnimatorListener {
        override fun onAnimationStart(animator: Animator) = Unit

        override fun onAnimationEnd(animator: Animator) {
            views.dismissView?.hide()
            views.dismissView?.alpha = endAlpha
            setDragDismissingActive(false)
        }

        override fun onAnimationCancel(animator: Animator) = Unit

        override fun onAnimationRepeat(animator: Animator) = Unit
    }

    /**
     * Ends the bar's slide-out by hiding it, leaving it shifted by the slide distance and clearing
     * the animation flag.
     */
    class SlideOutEndListener(
        private val views: LauncherViews,
        private val endTranslationY: Float) : AnimatorListener {
        override fun onAnimationStart(animator: Animator) = Unit

        override fun onAnimationEnd(animator: Animator) {
            views.bottomBar?.hide()
            views.bottomBar?.translationY = endTranslationY
            setDragDismissingActive(false)
        }

        override fun onAnimationCancel(animator: Animator) = Unit

        override fun onAnimationRepeat(animator: Animator) = Unit
    }

    /**
     * Saves the position at once. After 450 ms, plus another 450 ms when a saved position exists,
     * it saves a LauncherViewTag built from params. params is the live layout params object, so by
     * then it holds the values left by the 160 ms snap and SnapToEdgeListener's bounds. Finally it
     * moves the other launchers to match.
     */
    class SyncLaunchersCoroutine(val views: LauncherViews, val params: WindowManager.LayoutParams) {
        init {
            LiveChatUtil.log("Launcher view start syncing")
            com.zoho.livechat.android.utils.LauncherPreferences.setLauncherPosition(
                params.x,
                params.y
            )
            coroutineScope.launch {
                delay(450L)
                var tag = LauncherViewTag(
                    params.x,
                    params.y
                )
                if (com.zoho.livechat.android.utils.LauncherPreferences.isLauncherPositionSaved() && com.zoho.livechat.android.utils.LauncherPreferences.getLauncherPosition() != null) {

                    delay(450L)
                    tag = LauncherViewTag(
                        params.x,
                        params.y
                    )
                }
                com.zoho.livechat.android.utils.LauncherPreferences.setLauncherPosition(tag)
                // The launchers of the host app's other activities follow to the same place.
                views.touchListener?.syncLaunchers(views, params)
                LiveChatUtil.log("Launcher view synced")
            }
        }
    }
    /**
     * Only a chat with an attender id leads to a request to load that attender's image into the
     * current launcher's icon.
     */
    class ChatImageUpdateTask(private val chat: SalesIQChat?) {
        init {
            if (chat?.attenderid != null)
                ZohoLiveChat.getApplicationManager()?.updateAttenderImage(currentLauncherViews?.iconView, chat.attenderImgkey, chat.attenderid, chat.isBotAttender)
        }
    }

    /**
     * Puts the host app's icon on the current launcher, or the bundled default icon when
     * launcherProperties gives none.
     */
    class LauncherImageFallbackTask {
        init {
            val defaultDrawable = launcherProperties?.getIcon()
                ?: ResourceCompat.getDrawable(application, R.drawable.launcher_icon)
            currentLauncherViews?.iconView?.setImageDrawable(defaultDrawable)
        }
    }

    // What shows the launcher: one launcher window per activity of the host app, kept while the
    // activity lives; the one of the activity on screen is the current one.

    private val launchersMapView = LinkedHashMap<Activity, LauncherViews>()
    /**
     * Set by refresh to the launcher of the activity on screen, or null; touch handling and
     * animations act on it.
     */
    private var currentLauncherViews: LauncherViews? = null
    /**
     * A single detector is shared by all launchers and replaced by each createLauncher.
     */
    private var gestureDetector: GestureDetector? = null
    /**
     * SupervisorJob keeps one failed child from canceling the others; the Main dispatcher lets the
     * launched work touch views.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** True from a launcher's touch-down until its 100 ms hold check has run. */
    private var isHoldCheckPending = false
    /**
     * True while a dismiss-bar animation runs.
     */
    private var dragDismissingActive = false
    /**
     * Written only by setLauncherVisible.
     */
    private var isLauncherRequested = false

    /** Dragging the launcher onto the dismiss bar hides it; the host app may turn that off. */
    @JvmStatic
    var isDragDismissEnabled = true

    /** The host app's own launcher icon; without one the default icon shows. */
    @JvmStatic
    var launcherProperties: LauncherProperties? = null
        set(value) {
            // Refreshes right away, so a new icon, or the default icon after null, appears on the
            // current launcher.
            field = value
            refresh()
        }

    private val application: Application
        get() = MobilistenInitProvider.getApplication()

    private val currentActivity: Activity?
        get() = ZohoLiveChat.getApplicationManager().currentActivity

    private val windowManager: WindowManager?
        get() = currentActivity?.windowManager

    private val screenWidth: Int
        get() = displayWidth()

    /** The height of the area under the status bar, where the launcher window's y counts from. */
    private val screenHeight: Int
        get() = application.resources.displayMetrics.heightPixels - statusBarHeight()

    /** The gap under the dismiss bar (its bottom margin in the layout). */
    private val bottomPadding: Int
        get() = (currentLauncherViews?.bottomBar?.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0

    private fun isDragDismissingActive(): Boolean = dragDismissingActive

    private fun setDragDismissingActive(active: Boolean) {
        dragDismissingActive = active
    }

    /**
     * The host app asks for the launcher (true) or takes it away (false). Once asked for, it shows
     * over each activity that comes on screen, except the chat screen, until the visitor drags it
     * onto the dismiss bar or the host app takes it away.
     */
    @JvmStatic
    fun setLauncherVisible(visible: Boolean) = onMainThread {
        // Asking for the launcher again clears a previous drag dismissal.
        isLauncherRequested = visible
        if (visible) {
            LauncherPreferences.setDismissedByDrag(false)
        } else {
            // Copies the keys first because removeLauncher removes entries from the map.
            launchersMapView.keys.toList().forEach { removeLauncher(it) }
        }
        refresh()
    }

    /**
     * Brings the launcher of the activity on screen up to date: shown or hidden, the attender's
     * image or the default icon, and the unread count on its badge. Any thread may call it.
     */
    @JvmStatic
    fun refresh() = onMainThread {
        val activity = currentActivity
        // A missing or no longer live activity gets no launcher work.
        if (activity == null || !LiveChatUtil.isActivityLive(activity)) return@onMainThread
        val shown = isLauncherRequested && !LauncherPreferences.isDismissedByDrag() && activity !is ChatActivity
        // A window is created only when the launcher should show, so activities that never show
        // one get no window.
        val views = launchersMapView[activity] ?: if (shown) createLauncher(activity) else null
        currentLauncherViews = views
        if (views == null) return@onMainThread
        if (!shown) {
            views.rootLayout?.hide()
            return@onMainThread
        }
        views.rootLayout?.show()
        // The newest conversation row by _id decides the icon; use closes the cursor.
        val chat = DatabaseUtility.executeRawQuery("SELECT * FROM SIQ_CONVERSATIONS ORDER BY _id DESC LIMIT 1")
            .use { if (it.moveToFirst()) DatabaseUtility.toChat(it) else null }
        if (chat?.attenderid != null) ChatImageUpdateTask(chat) else LauncherImageFallbackTask()
        val unread = ZohoLiveChat.UnreadMessages.getCount()
        views.badgeView?.text = unread.toString()
        // The badge always shows the count as text but is visible only above zero.
        if (unread > 0) views.badgeView?.show() else views.badgeView?.hide()
    }

    /** Takes the activity's launcher window and dismiss bar off the screen. */
    @JvmStatic
    fun removeLauncher(activity: Activity?) {
        // Returns early for a null activity or one without a stored launcher.
        val views = launchersMapView.remove(activity ?: return) ?: return
        if (currentLauncherViews === views) {
            currentLauncherViews = null
        }
        // Removes the window at once; a failure, such as a window already gone, is only logged.
        runCatching { activity.windowManager.removeViewImmediate(views.rootLayout) }
            .onFailure { LiveChatUtil.log(it) }
        // The bar and scrim were inflated into the activity's content, so they are detached from
        // that parent.
        for (view in listOf(views.dismissView, views.bottomBar)) {
            (view?.parent as? ViewGroup)?.removeView(view)
        }
    }

    /**
     * Puts a new launcher window over the activity, at the saved position (else at the right edge,
     * halfway down), and its dismiss bar, hidden, at the bottom of the activity's content.
     */
    private fun createLauncher(activity: Activity): LauncherViews {
        // The launcher is inflated without a parent because it becomes its own window. The dismiss
        // bar is attached to the activity's content view.
        val inflater = LayoutInflater.from(activity)
        val root = inflater.inflate(R.layout.launcher, null) as FrameLayout
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        inflater.inflate(R.layout.launcher_dismiss_bar, content, true)
        // Measuring with no constraints gives sizes before layout, which the y bound and the
        // default position need.
        val unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        root.measure(unspecified, unspecified)
        val bottomBar = content.findViewById<View>(R.id.launcherDismissBar)
        bottomBar.measure(unspecified, unspecified)
        // Laid out once while invisible, so a drag finds the dismiss button in its place; then gone
        // until a drag shows it.
        bottomBar.doOnLayout { it.hide() }
        // For example, a screenHeight of 2200 and a launcher 180 high give yBound 2020. The
        // default spot is then y 1010, at x equal to the screen width minus the launcher width.
        val yBound = screenHeight - root.measuredHeight
        val position = LauncherPreferences.getLauncherPosition()
            ?: LauncherViewTag(screenWidth - root.measuredWidth, yBound / 2)
        // TYPE_APPLICATION keeps the window with the activity. FLAG_NOT_FOCUSABLE leaves key input
        // with the activity, and FLAG_NOT_TOUCH_MODAL sends touches outside the window to the
        // windows behind it. Top-start gravity makes x and y offsets from the top-left corner.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            x = clamp(position.x, screenWidth - root.measuredWidth)
            y = clamp(position.y, yBound)
        }
        val button = root.findViewById<FrameLayout>(R.id.launcherButton)
        // Touches are taken on the button, and drags then move the whole window.
        val touchListener = LauncherTouchListener(yBound, button)
        button.setOnTouchListener(touchListener)
        gestureDetector = GestureDetector(application, SingleTapListener())
        val views = LauncherViews(
            rootLayout = root,
            layoutParams = params,
            bottomBar = bottomBar,
            dismissView = content.findViewById(R.id.launcherDismissScrim),
            badgeView = root.findViewById(R.id.launcherBadge),
            iconView = root.findViewById(R.id.launcherIcon),
            touchListener = touchListener
        )
        // The window is added before the views are stored, so an exception from addView leaves no
        // map entry.
        activity.windowManager.addView(root, params)
        launchersMapView[activity] = views
        return views
    }

    /**
     * Shows the dismiss bar while the launcher is dragged and hides it on release; a release while
     * docked on the dismiss button takes the launcher down with the bar.
     */
    private fun updateLauncherAppearance(isDragDismissing: Boolean, isDocked: Boolean, released: Boolean = false) {
        // Showing uses the guarded path. Hiding is forced on release, so it runs even while a show
        // animation is active.
        if (isDragDismissing) {
            animateDismissViews(coroutineScope, force = false, showViews = true, moveLauncher = false)
        } else if (released) {
            animateDismissViews(coroutineScope, force = true, showViews = false, moveLauncher = isDocked)
        }
    }

    /** The launcher is back under the finger after leaving the dismiss button: it goes to the latest touch point. */
    private fun moveLauncherToLastTouch() {
        // Does nothing without a current launcher or its touch listener.
        val views = currentLauncherViews ?: return
        UpdatePositionAction(views, views.touchListener ?: return).invoke()
    }

    /**
     * Runs inline on the main thread; from other threads, posts to the main handler, so the block
     * runs later.
     */
    private fun onMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            ZohoLiveChat.getApplicationManager().mainHandler.post(block)
        }
    }
}
