package form

import com.zoho.livechat.android.R

/**
 * One question of a visitor form: {"key", "message", "type", "sender_name", "form_data"}.
 */
class FormField(field: Map<*, *>) {
    /**
     * A "key", "type" or "sender_name" that is not a string throws ClassCastException.
     */
    private val key = field["key"] as String?
    private var message = field["message"] as String? ?: ""
    private val type = field["type"] as String?
    private val senderName = field["sender_name"] as String?
    private val formData = (field["form_data"] as? Map<*, *>)?.let { FormData(it) }

    fun getKey(): String? = key

    fun getMessage(): String = message

    /**
     * Replaces the question's text in place for everyone who holds this field.
     */
    fun setMessage(message: String) {
        this.message = message
    }

    /** "name", "email", "phone", "department" or "text". */
    fun getFormType(): String? = type

    fun getSenderName(): String? = senderName

    fun getFormData(): FormData? = formData

    /** The default text of the question's type, for a question that comes without one. */
    fun getMessageResId(): Int? = when (type) {
        "name" -> R.string.form_question_name
        "email" -> R.string.form_question_email
        "phone" -> R.string.form_question_phone
        "department" -> R.string.form_question_department
        else -> null
    }

    /**
     * senderName and formData are left out.
     */
    override fun toString(): String = "FormField(key=$key, type=$type, message=$message)"

    /** How the question is answered: its input type, and the department choice if it is one. */
    class FormData(data: Map<*, *>) {
        private val type = data["type"] as String?
        private val departmentField = data["department_field"] as Map<*, *>?

        fun getType(): String? = type

        fun getDepartmentField(): Map<*, *>? = departmentField
    }
}
