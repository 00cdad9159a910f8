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
import utils.FontProvider

object LauncherUtil {

    private class LauncherTouchListener {
        var lastX: Int = 0
        var lastY: Int = 0

        class CircleOutlineProvider : ViewOutlineProvider() {
            override fun getOutline(view: View?, outline: Outline?) {
                // Defaults a null view to a 0 by 0 oval; the fully opaque outline lets a shadow be
                // drawn.
                outline?.setOval(0, 0, view?.width ?: 0, view?.height ?: 0)
                outline?.setAlpha(1.0f)
            }
        }

        /**
         * Moves every other launcher window to the position given by [sourceLayoutParams].
         */
        fun syncLaunchers(views: LauncherViews, sourceLayoutParams: WindowManager.LayoutParams) {
            // Entries whose root layout is null, or is the source launcher's own root, are skipped
            // so the source window is never updated twice.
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
    }

    /**
     * A [GestureDetector.SimpleOnGestureListener] that reports every single tap as handled.
     */
    class SingleTapListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Returning true marks the tap as consumed.
         */
        override fun onSingleTapUp(event: MotionEvent): Boolean = true
    }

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
            // Throws if the layout params are null; Y is written before X, and both come from the
            // last recorded touch.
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

        override fun onAnimationEnd(animator: Animator) {
            // Does nothing when there are no current launcher views or they have no layout params,
            // so no position is saved then.
            if (!(currentLauncherViews == null || currentLauncherViews!!.layoutParams == null)) {
                val orientation: Int = application.resources.configuration.orientation.toInt()
                val lastUsedY: Int = FontProvider.getLastUsedY()
                var bottomY: Int =
                    (screenHeight - topOffset) - (margin * 2)
                // Orientation value 2 is Configuration.ORIENTATION_LANDSCAPE; only then is the
                // keyboard height taken off the lowest allowed Y.
                if (orientation == 2) {
                    bottomY -= FontProvider.getKeyboardHeight()
                }

                // Clamps X so the launcher's right edge never passes the screen width; X is not
                // clamped below 0 here, only when it is saved.
                currentLauncherViews!!.layoutParams!!.x =
                    (screenWidth - launcherView.measuredWidth).coerceAtMost(
                        currentLauncherViews!!.layoutParams!!.x
                    )
                // Y is clamped into 0..bottomY; if bottomY is negative the lower bound wins and Y
                // becomes 0.
                currentLauncherViews!!.layoutParams!!.y =
                    bottomY.coerceAtMost(currentLauncherViews!!.layoutParams!!.y).coerceAtLeast(0)
                windowManager?.updateViewLayout(launcherView, currentLauncherViews!!.layoutParams)

                // The stored Y is rescaled by lastUsedY / bottomY, so with lastUsedY 800, bottomY
                // 1600 and y 400 the saved Y is 200; a bottomY of zero or below makes the ratio
                // infinite or negative, and the result is then clamped at 0.
                FontProvider.setLastUsedXY(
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
        // translationY is relative to the start Y, so it goes from 0 up to the full offset while
        // the window layout params stay unchanged.
        views.rootLayout?.translationY = (animator.animatedValue as Float) - startY.toFloat()
    }

    private fun animateDismissViews(
        scope: CoroutineScope,
        force: Boolean,
        showViews: Boolean,
        moveLauncher: Boolean
    ) {
        // A forced call skips the in-progress check, so two animations can overlap and each end
        // listener clears the flag independently.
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
            // Visibility 8 is View.GONE and 0 is View.VISIBLE: showing only runs from a gone bar
            // and hiding only from a visible one, so repeated calls in the same direction are
            // ignored.
            if (views.bottomBar?.visibility != 8) return
            views.badgeView?.alpha = 0.0f
            views.dismissView?.show()
            views.bottomBar?.show()
            // The bar is placed at its off-screen offset before it becomes visible to the
            // animator, so it does not flash at its resting position for a frame.
            views.bottomBar?.translationY = dismissHeight
        } else {
            if (views.bottomBar?.visibility != 0) return
            views.badgeView?.alpha = 0.0f
            views.bottomBar?.translationY = 0.0f
        }

        // Set only after both early returns, so a call that returns early leaves the flag
        // unchanged.
        setDragDismissingActive(true)

        val alphaFrom = if (showViews) 0.0f else 1.0f
        val alphaTarget = if (showViews) 1.0f else 0.0f

        val parentViewAnimator = ObjectAnimator.ofFloat(views.bottomBar, "translationY", slideStart, slideEnd)
        parentViewAnimator.setDuration(200L)
        parentViewAnimator.setInterpolator(DecelerateInterpolator())

        val dismissScrimViewAnimator = ObjectAnimator.ofFloat(views.dismissView, "alpha", alphaFrom, alphaTarget)
        dismissScrimViewAnimator.setDuration(200L)
        dismissScrimViewAnimator.setInterpolator(DecelerateInterpolator())

        if (showViews) {
            scope.launch {
                // The badge fade starts 100 ms before the 200 ms slide ends and runs 150 ms, so it
                // finishes about 50 ms after the slide; its end listener is what clears the
                // drag-dismissing flag on the show path.
                delay(200L - 100L)
                val badgeFadeIn = ObjectAnimator.ofFloat(views.badgeView, "alpha", 0.0f, 1.0f)
                badgeFadeIn.setDuration(150L)
                badgeFadeIn.setInterpolator(DecelerateInterpolator())
                badgeFadeIn.addListener(FadeInEndListener(views))
                badgeFadeIn.start()
            }
        } else {
            // On the hide path both the slide and the scrim fade clear the flag when they end; on
            // the show path neither does.
            parentViewAnimator.addListener(SlideOutEndListener(views, dismissHeight))
            dismissScrimViewAnimator.addListener(ScrimFadeOutEndListener(views, alphaTarget))
            if (moveLauncher) {
                // The launcher slides down by the same dismissHeight as the bar, for example bar
                // height 120 plus padding 24 gives a 144 px drop over 200 ms.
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

    class ResetPositionListener : AnimatorListener {
        override fun onAnimationStart(animator: Animator) = Unit

        override fun onAnimationEnd(animator: Animator) {
            // Removes the chat view once the bounce ends, then re-saves the stored X and Y
            // unchanged.
            removeChatView(currentActivity)
            FontProvider.setLastUsedXY(FontProvider.getLastUsedX(), FontProvider.getLastUsedY())
        }

        override fun onAnimationCancel(animator: Animator) = Unit

        override fun onAnimationRepeat(animator: Animator) = Unit
    }

    class FadeInEndListener(private val views: LauncherViews) : AnimatorListener {
        override fun onAnimationStart(animator: Animator) = Unit

        override fun onAnimationEnd(animator: Animator) {
            views.badgeView?.alpha = 1.0f
            setDragDismissingActive(false)
        }

        override fun onAnimationCancel(animator: Animator) = Unit

        override fun onAnimationRepeat(animator: Animator) = Unit
    }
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
}
