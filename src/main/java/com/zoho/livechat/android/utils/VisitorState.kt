package com.zoho.livechat.android.utils

import form.FormConfig

/**
 * What the library knows of the visitor's form.
 */
object VisitorState {
    private var formConfig: FormConfig? = null

    /** The form the visitor fills before a chat, or null. */
    fun getChatForm(): FormConfig? = formConfig

    @JvmStatic
    fun setFormConfig(formConfig: FormConfig?) {
        this.formConfig = formConfig
    }
}
