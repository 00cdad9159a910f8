package app.launcher

import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

/**
 * The views of one activity's launcher: the floating window's root and its window params (which
 * hold the window's position), the dismiss bar with its scrim, the unread badge and the icon.
 */
class LauncherViews(
    val rootLayout: FrameLayout?,
    val layoutParams: WindowManager.LayoutParams?,
    val bottomBar: View?,
    val dismissView: View?,
    val badgeView: TextView?,
    val iconView: ImageView?,
    val touchListener: LauncherUtil.LauncherTouchListener?
)
