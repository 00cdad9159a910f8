package app.launcher

import android.Manifest
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.pm.PackageManager
import android.graphics.Outline
import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.zoho.livechat.android.DimensionIds
import com.zoho.livechat.android.IconResources
import com.zoho.livechat.android.LiveChatId
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.salesiqembed.android.tracking.UTSUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import math.MathUtils.clamp
import resources.ResourceCompat
import ui.FontProvider.displayWidth
import ui.FontProvider.dpToPx
import ui.FontProvider.statusBarHeight

internal object LauncherUtil {

    /**
     * Gives the launcher a circular shadow while dragging; resetElevation puts back the background
     * outline.
     */
    private class CircleOutlineProvider : ViewOutlineProvider() {
        override fun getOutline(view: View?, outline: Outline?) {
            if (view != null)
                outline?.setOval(0, 0, view.width, view.height)

        }
    }

    class SyncLaunchersCoroutine(val views: LauncherViews, val params: WindowManager.LayoutParams) {
        init {
            LiveChatUtil.log("Launcher view start syncing")
            com.zoho.livechat.android.utils.LauncherPreferences.setLauncherPosition(
                views.rootLayout?.x?.toInt() ?: params.x,
                views.rootLayout?.y?.toInt() ?: params.y
            )
            // Positions are read again after 450 ms, and once more 450 ms later if a position was
            // already saved, so the stored value reflects where the snap animation ends rather
            // than where it starts.
            coroutineScope.launch {
                delay(450L)
                var tag = LauncherViewTag(
                    views.rootLayout?.x?.toInt() ?: params.x,
                    views.rootLayout?.y?.toInt() ?: params.y
                )
                // Both checks must pass before the second wait runs.
                if (com.zoho.livechat.android.utils.LauncherPreferences.isLauncherPositionSaved() && com.zoho.livechat.android.utils.LauncherPreferences.getLauncherPosition() != null) {

                    delay(450L)
                    tag = LauncherViewTag(
                        views.rootLayout?.x?.toInt() ?: params.x,
                        views.rootLayout?.y?.toInt() ?: params.y
                    )
                }
                com.zoho.livechat.android.utils.LauncherPreferences.setLauncherPosition(tag)
                LiveChatUtil.log("Launcher view synced")
            }
        }
    }
    class ChatImageUpdateTask(private val chat: SalesIQChat?) {
        init {
            if (chat?.attenderid != null)
                ZohoLiveChat.getApplicationManager()?.updateAttenderImage(currentLauncherViews?.iconView, chat.attenderImgkey, chat.attenderid, chat.isBotAttender)
        }
    }

    class LauncherImageFallbackTask {
        init {
            val defaultDrawable = launcherProperties?.getIcon()
                ?: ResourceCompat.getDrawable(application, IconResources.defaultLauncherIcon)
            currentLauncherViews?.iconView?.setImageDrawable(defaultDrawable)
        }
    }

    class LauncherTouchListener(private val yBound: Int, private val layout: FrameLayout) :
        View.OnTouchListener {
        private var initialX = 0
        private var initialY = 0
        private var lastX = 0
        private var lastY = 0
        private var touchDownRawX = 0f
        private var touchDownRawY = 0f
        private var isDocked = false
        private var isDragging = false
        private var animator: ValueAnimator? = null
        private var launcherView: View? = null
        private var isReleased = true


        override fun onTouch(view: View, event: MotionEvent): Boolean {
            LiveChatUtil.log("Launcher event ${event.action}")
            // A tap recognized by the gesture detector opens chat only when no drag is in
            // progress; otherwise the raw event falls through to the drag handling below.
            if (gestureDetector?.onTouchEvent(event) == true && !isDragging) {
                isReleased = true
                LiveChatUtil.log("Launcher released onTouchEvent")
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
                currentLauncherViews?.let { views ->
                    LiveChatUtil.log("Launcher ${event.action}")
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            LiveChatUtil.log("Launcher action down")
                            isReleased = false
                            isBubbleDragged = true
                            // Dragging starts only if the finger is still down 100 ms after
                            // ACTION_DOWN, so a quick tap never moves the launcher.
                            // isBubbleDragged stays true during that wait, which keeps ACTION_MOVE
                            // from calling handleDrag early.
                            coroutineScope.launch {
                                delay(100L)
                                if (!isReleased)
                                    handleDrag(event)
                                isBubbleDragged = false

                            }
                            // The window position at touch-down is the origin; later positions add
                            // the raw-pointer offset from touchDownRawX/Y to it.
                            views.layoutParams?.let {
                                initialX = it.x
                                initialY = it.y
                            }
                            touchDownRawX = event.rawX
                            touchDownRawY = event.rawY

                            return true
                        }

                        MotionEvent.ACTION_OUTSIDE -> {
                            return true
                        }

                        MotionEvent.ACTION_MOVE -> {
                            LiveChatUtil.log("Launcher moving")
                            // Example: initialX 100, touch at raw x 300, now at raw x 340, so newX
                            // is 140.
                            val newX = initialX + (event.rawX - touchDownRawX).toInt()
                            val newY = initialY + (event.rawY - touchDownRawY).toInt()
                            lastX = newX
                            lastY = newY
                            if (!isBubbleDragged)
                                handleDrag(event)
                            return true
                        }

                        MotionEvent.ACTION_UP -> {
                            LiveChatUtil.log("Launcher released")
                            isReleased = true
                            isDragging = false
                            val dragDismissEnabled = isDragDismissEnabled
                            // When the launcher was released over the dismiss button, it is first
                            // centred horizontally above that button, then snapped off screen
                            // below.
                            if (dragDismissEnabled) {
                                if (views.layoutParams != null) {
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

                                // A release while docked counts as a dismissal; the preference
                                // records it and the launcher slides straight down past the bottom
                                // bar.
                                if (dragDismissEnabled && isDocked) {
                                    isDocked = false
                                    launcherView = null
                                    com.zoho.livechat.android.utils.LauncherPreferences.setDismissedByDrag(true)
                                    animateSnap(
                                        views.rootLayout,
                                        params.x,
                                        params.x,
                                        params.y,
                                        views.bottomBar!!.measuredHeight + params.y + bottomPadding
                                    )
                                } else {
                                    val endX: Int
                                    val startX: Int
                                    val startY = params.y
                                    // Any other release snaps to the nearer screen edge, chosen by
                                    // which half of the screen the pointer is in.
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
                                    // The position is stored once now and again after the snap
                                    // animation has had time to finish.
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
            return false
        }

        /**
         * The screen y is made relative to below the status bar so it matches window layout
         * coordinates. It is 0 minus the status bar height when the button is missing.
         */
        private fun getScreenY(): Int {
            val location = IntArray(2)
            getLauncherView()?.getLocationOnScreen(location)
            return location[1] - statusBarHeight()
        }

        private fun getScreenX(): Int {
            val location = IntArray(2)
            getLauncherView()?.getLocationOnScreen(location)
            return location[0]
        }

        fun getLauncherView(): View? {
            // The dismiss button is looked up lazily and cached; the cache is cleared on dismissal
            // so the next drag looks it up again.
            if (launcherView == null) {
                launcherView =
                    currentLauncherViews?.bottomBar?.findViewById<View?>(LiveChatId.dismissButton)
            }
            return launcherView
        }

        private fun handleDrag(event: MotionEvent) {
            currentLauncherViews?.let { views ->
                val bound = yBound
                // This value holds the launcher's measured height, not the status bar height; it
                // sets the vertical extent of the drag-start hit box.
                val statusBarHeight = views.rootLayout!!.measuredHeight
                val newX = initialX + (event.rawX - touchDownRawX).toInt()
                var newY = initialY + (event.rawY - touchDownRawY).toInt()
                // Dragging begins only once the computed position lies within the launcher's
                // current bounds. After that, isDragging stays true until ACTION_UP.
                if (!isDragging && views.layoutParams != null && newX in views.layoutParams!!.x..(views.layoutParams!!.x + views.rootLayout!!.measuredWidth) && newY in views.layoutParams!!.y..(views.layoutParams!!.y + statusBarHeight)
                ) {
                    isDragging = true
                    applyDraggingStyle()
                    // Haptic failure is only logged, together with the API level and whether
                    // VIBRATE is granted, and the drag goes on.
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
                    // While docked, the launcher stays pinned over the dismiss button and does not
                    // follow the finger.
                    if (!isDocked) {
                        views.layoutParams?.let {
                            // The y position is clamped against yBound so the launcher cannot be
                            // dragged outside the permitted vertical range.
                            it.y = clamp(newY, bound)
                            it.x = newX
                            windowManager?.updateViewLayout(
                                views.rootLayout,
                                views.layoutParams
                            )
                        }
                    }
                    if (isDragDismissEnabled) {
                        val button = getLauncherView()
                        if (button != null) {

                            val buttonWidth = button.measuredWidth
                            // The docking zone spans horizontally from one launcher width left of
                            // the dismiss button to the button's right edge, inset by 4 dp on each
                            // side.
                            val startX = getScreenX() - views.rootLayout!!.measuredWidth + dpToPx(4f)
                            val dragViewY = getScreenY()
                            // The launcher counts as over the button once its bottom edge (newY
                            // plus launcher height) reaches the button's top.
                            val buttonLocationBottomY = newY + statusBarHeight
                            val endX = startX + buttonWidth + views.rootLayout!!.measuredWidth - dpToPx(4f) - dpToPx(4f)
                            updateLauncherAppearance(
                                isDragDismissing = true,
                                isDocked = false
                            )
                            LiveChatUtil.log(
                                "Launcher start: $startX end: $endX dragViewY: $dragViewY launcher bottom position: $buttonLocationBottomY"
                            )
                            if (buttonLocationBottomY >= dragViewY && newX <= endX && newX >= startX) {
                                // Docking happens only on the transition into the zone, so the
                                // animation is not restarted on every move event.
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
                                // Leaving the zone while docked restores the dragging style and
                                // badge, shrinks the button margins to 4 dp, and animates the
                                // launcher back under the finger.
                                if (isDocked) {
                                    applyDraggingStyle()
                                    views.badgeView?.alpha = 1f
                                    val condensedMargin = dpToPx(4f)
                                    val layoutParams = button.layoutParams as ViewGroup.MarginLayoutParams
                                    if (views.bottomBar?.resources?.getDimension(DimensionIds.dismissButtonDraggingMargin) != null) {
                                        layoutParams.marginStart = condensedMargin
                                        layoutParams.marginEnd = condensedMargin
                                        layoutParams.topMargin = condensedMargin
                                        layoutParams.bottomMargin = condensedMargin
                                    }
                                    getLauncherView()!!.layoutParams = layoutParams
                                    animateTo(
                                        view = views.rootLayout,
                                        startX = views.layoutParams!!.x,
                                        endX = newX,
                                        startY = views.layoutParams!!.y,
                                        endY = newY,
                                        onEnd = {
                                            LauncherUtil.onEnd()
                                        }
                                    )
                                }
                                // Cleared on every move outside the zone, not only on the
                                // undocking transition.
                                isDocked = false
                            }
                        }
                    }
                }
            }
        }

        private fun applyDraggingStyle() {
            layout.elevation = dpToPx(8f).toFloat()
            layout.outlineProvider = CircleOutlineProvider()
        }

        private fun resetElevation() {
            layout.elevation = 0f
            layout.outlineProvider = ViewOutlineProvider.BACKGROUND
        }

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
            // Any running dock or undock animation is cancelled first, so two animators never
            // write to the same layout params.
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
                        // onEnd fires only when an update lands exactly on the end point. The last
                        // frame of an uncancelled animation does land there, but a cancelled one
                        // never calls onEnd.
                        if (it.layoutParams?.y == endY && it.layoutParams?.x == endX)
                            onEnd()
                    }
                }
                duration = 150L
                start()
            }
        }

        fun animateSnap(
            view: View?,
            startX: Int,
            endX: Int,
            startY: Int,
            endY: Int
        ) {
            // Nothing animates when the view is null.
            view?.let { launcher ->
                val inset = launcher.resources.getDimension(DimensionIds.launcherInset).toInt()
                val buttonHeight =
                    launcher.findViewById<View>(LiveChatId.launcherButton).measuredHeight

                val pvhX = PropertyValuesHolder.ofInt("x", startX, endX)
                val pvhY = PropertyValuesHolder.ofInt("y", startY, endY)
                // The snap animator is not stored in animator, so cancelAnimation cannot stop it.
                ValueAnimator.ofPropertyValuesHolder(pvhX, pvhY).apply {
                    interpolator = LinearInterpolator()
                    addUpdateListener { animation ->
                        val params = launcher.layoutParams as WindowManager.LayoutParams
                        params.x = animation.getAnimatedValue("x") as Int
                        params.y = animation.getAnimatedValue("y") as Int

                        // Throws if windowManager is null during a snap.
                        windowManager!!.updateViewLayout(launcher, params)
                    }
                    addListener(
                        SnapToEdgeListener(
                            buttonHeight,
                            inset,
                            view = launcher

                        )
                    )
                    duration = 160L
                    start()
                }
            }
        }

        private fun cancelAnimation() {
            if (animator?.isRunning == true || animator?.isStarted == true) {
                animator?.cancel()
            }
        }

        /**
         * Called from dock animations with haptics on, and from a release with inHaptics false so
         * that release gives no extra vibration.
         */
        private fun resetLauncherMargins(inHaptics: Boolean = true) {
            getLauncherView()!!.let { button ->
                val condensedMargin = 0
                val layoutParams = button.layoutParams as ViewGroup.MarginLayoutParams
                if (currentLauncherViews?.bottomBar?.resources?.getDimension(DimensionIds.dismissButtonMargin) != null) {
                    layoutParams.marginStart = condensedMargin
                    layoutParams.marginEnd = condensedMargin
                    layoutParams.topMargin = condensedMargin
                    layoutParams.bottomMargin = condensedMargin
                }
                getLauncherView()!!.layoutParams = layoutParams
            }
            if (inHaptics)
                currentLauncherViews?.rootLayout?.performHapticFeedback(
                    HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                )
        }
    }
}
