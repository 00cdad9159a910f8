package com.zoho.livechat.android.utils

/**
 * What a screenshot the visitor shares carries: whether the chat fills in its details itself.
 */
object ScreenShotUtil {
    /**
     * Stays true until setScreenShotInfo is called; the setter is private.
     */
    var autoFillUI = true
        private set

    fun setScreenShotInfo(autoFillUI: Boolean) {
        this.autoFillUI = autoFillUI
    }
}
