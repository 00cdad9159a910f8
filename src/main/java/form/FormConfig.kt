package form

import java.util.Hashtable

/**
 * A visitor form as the server describes it: {"type": …, "fields": [{"key": …, "message": …}]}.
 */
class FormConfig(form: Hashtable<String, Any?>) {

    /**
     * A "fields" value that is not a list gives no fields. Entries that are not maps are skipped,
     * and order is kept.
     */
    private val fields: ArrayList<FormField> = ArrayList(
        (form["fields"] as? List<*>).orEmpty().filterIsInstance<Map<String, Any?>>().map { FormField(it) },
    )

    /**
     * A "type" that is not a string throws ClassCastException; a missing one gives "".
     */
    private val type = form["type"] as String? ?: ""

    /**
     * This is the form's own list, not a copy, so changes made through it change the form.
     */
    fun getFields(): ArrayList<FormField> = fields

    /** "conversation" for a form whose last question opens the conversation; else a pre-chat form. */
    fun getType(): String = type

    /** The field that asks for the visitor's name, e-mail or phone, or null. */
    fun getVisitorField(): FormField? = fields.firstOrNull { it.getKey()?.startsWith("visitor_") == true }
}
