package form

/**
 * One question of a visitor form.
 */
class FormField(field: Map<String, Any?>) {
    private val key = field["key"] as String?

    fun getKey(): String? = key
}
