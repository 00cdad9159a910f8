package com.zoho.livechat.android.utils

import form.FormField

/**
 * The chat form's progress: the question the visitor answers next.
 */
object j0_2 {
    private var nextField: FormField? = null

    /** The next question of the form, or null once the form is done. */
    @JvmStatic
    fun getNextField(): FormField? = nextField

    /** The visitor-tracking triggers the server set for the app, as JSON, or null. */
    @JvmStatic
    fun q(): String? = core.FontProvider.getPreferences()?.getString("triggers", null)

    /** Stores the next question; null clears it. */
    @JvmStatic
    fun H(field: FormField?) {
        nextField = field
    }
}
