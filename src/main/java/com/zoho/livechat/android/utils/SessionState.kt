package com.zoho.livechat.android.utils

import form.FormField

/**
 * What the session keeps: the chat form's progress (the question the visitor answers next) and
 * the visitor-tracking triggers.
 */
object SessionState {
    /**
     * Held only in memory, so the form's progress is lost with the process.
     */
    private var nextField: FormField? = null

    /** The next question of the form, or null once the form is done. */
    @JvmStatic
    fun getNextField(): FormField? = nextField

    /** The visitor-tracking triggers the server set for the app, as JSON, or null. */
    @JvmStatic
    fun getTriggers(): String? = core.FontProvider.getPreferences()?.getString("triggers", null)

    /** Stores the next question; null clears it. */
    @JvmStatic
    fun setNextField(field: FormField?) {
        nextField = field
    }
}
