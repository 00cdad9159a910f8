package app.launcher

import android.graphics.drawable.Drawable

/** How the host app wants the launcher drawn: its own icon, or null for the default one. */
class LauncherProperties(private val icon: Drawable?) {
    /**
     * Returned as given; null keeps the default icon.
     */
    fun getIcon(): Drawable? = icon
}
