package com.zoho.livechat.android.utils

import app.launcher.LauncherViewTag
import core.FontProvider

/** Where the launcher was left, and whether the visitor dragged it away, kept in the library's preferences. */
object LauncherPreferences {

    private const val POSITION_X = "launcher_position_x"
    private const val POSITION_Y = "launcher_position_y"
    private const val DISMISSED_BY_DRAG = "launcher_dismissed_by_drag"
    private const val LAST_USED_X = "launcher_last_used_x"
    private const val LAST_USED_Y = "launcher_last_used_y"

    /** Saves the launcher window's position. */
    fun setLauncherPosition(x: Int, y: Int) {
        // Without preferences the position is not saved.
        FontProvider.getPreferences()?.edit()?.putInt(POSITION_X, x)?.putInt(POSITION_Y, y)?.apply()
    }

    fun setLauncherPosition(tag: LauncherViewTag) = setLauncherPosition(tag.x, tag.y)

    /**
     * A position counts as saved only when both x and y are stored.
     */
    fun isLauncherPositionSaved(): Boolean =
        FontProvider.getPreferences()?.let { it.contains(POSITION_X) && it.contains(POSITION_Y) } ?: false

    /** The saved launcher window position; null when none is saved. */
    fun getLauncherPosition(): LauncherViewTag? {
        val preferences = FontProvider.getPreferences()
        if (preferences == null || !isLauncherPositionSaved()) return null
        return LauncherViewTag(preferences.getInt(POSITION_X, 0), preferences.getInt(POSITION_Y, 0))
    }

    /** True once the visitor has dragged the launcher onto the dismiss bar. */
    fun setDismissedByDrag(dismissed: Boolean) {
        FontProvider.getPreferences()?.edit()?.putBoolean(DISMISSED_BY_DRAG, dismissed)?.apply()
    }

    fun isDismissedByDrag(): Boolean = FontProvider.getPreferences()?.getBoolean(DISMISSED_BY_DRAG, false) ?: false

    /**
     * Without preferences, or before anything is stored, these give 0.
     */
    fun getLastUsedX(): Int = FontProvider.getPreferences()?.getInt(LAST_USED_X, 0) ?: 0

    fun getLastUsedY(): Int = FontProvider.getPreferences()?.getInt(LAST_USED_Y, 0) ?: 0

    fun setLastUsedXY(x: Int, y: Int) {
        FontProvider.getPreferences()?.edit()?.putInt(LAST_USED_X, x)?.putInt(LAST_USED_Y, y)?.apply()
    }
}
