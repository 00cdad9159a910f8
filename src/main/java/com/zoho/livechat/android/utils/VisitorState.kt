package com.zoho.livechat.android.utils

import form.FormConfig
import form.FormField

/**
 * What the library knows of the visitor's form and of the operators.
 */
object VisitorState {
    /**
     * Null until setFormConfig is called, and null again whenever it is given null.
     */
    private var formConfig: FormConfig? = null
    private var formEmpty: Boolean? = null
    private var conversationField: FormField? = null
    private var operatorOnline: Boolean? = null

    /** The form the visitor fills before a chat, or null. */
    fun getChatForm(): FormConfig? = formConfig

    @JvmStatic
    fun setFormConfig(formConfig: FormConfig?) {
        this.formConfig = formConfig
    }

    /** Whether the server has no form for the visitor; null before it was asked. */
    @JvmStatic
    fun isFormEmpty(): Boolean? = formEmpty

    @JvmStatic
    fun setFormEmpty(formEmpty: Boolean?) {
        // Passing null puts the flag back to "not asked yet", the same state as before the first
        // answer.
        this.formEmpty = formEmpty
    }

    /** The question of a conversation form: the field that opens the conversation. */
    @JvmStatic
    fun getConversationField(): FormField? = conversationField

    @JvmStatic
    fun setConversationField(field: FormField?) {
        conversationField = field
    }

    /** Whether an operator was online at the last look; null before the first. */
    @JvmStatic
    fun getOperatorOnline(): Boolean? = operatorOnline

    /**
     * Takes a non-null value, so after the first look is recorded the state never returns to null.
     */
    @JvmStatic
    fun setOperatorOnline(online: Boolean) {
        operatorOnline = online
    }
}
