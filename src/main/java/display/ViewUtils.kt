package display

import android.content.res.Resources
import android.graphics.Typeface
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.zoho.livechat.android.ZohoLiveChat

/** Typefaces, dp to px and screen metrics for the library's views. */
object ViewUtils {

    /**
     * Created once, the first time the object is used, and shared by every caller.
     */
    private val regular: Typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    private val medium: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    private val bold: Typeface = Typeface.create("sans-serif", Typeface.BOLD)

    /** The length in pixels of [dp] density-independent pixels, rounded. */
    @JvmStatic
    fun dpToPx(dp: Float): Int = Math.round(dp * Resources.getSystem().displayMetrics.density)

    /** Body text. */
    @JvmStatic
    fun getRegularTypeface(): Typeface = regular

    /** Titles, labels and action buttons. */
    @JvmStatic
    fun getMediumTypeface(): Typeface = medium

    @JvmStatic
    fun getBoldTypeface(): Typeface = bold

    /** The display's width in pixels. */
    @JvmStatic
    fun displayWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

    /** The status bar's height in pixels; 0 when the system does not declare one. */
    @JvmStatic
    fun statusBarHeight(): Int {
        val resources = Resources.getSystem()
        // getIdentifier returns 0 when the platform has no such dimension, which is why 0 is the
        // fallback.
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

    /** The height in pixels of the soft keyboard over the activity on screen; 0 when it is hidden or no activity is on screen. */
    @JvmStatic
    fun getKeyboardHeight(): Int {
        val activity = ZohoLiveChat.getApplicationManager().currentActivity ?: return 0
        // Null while the decor view is not attached to a window.
        val insets = ViewCompat.getRootWindowInsets(activity.window.decorView) ?: return 0
        // Only the IME inset's bottom edge is read; it is 0 while the keyboard is hidden.
        return insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
    }
}
