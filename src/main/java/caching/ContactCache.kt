package caching

import com.zoho.livechat.android.AppUser

/**
 * The visitor's details for this process: custom info, the user, the conversations joined.
 */
class ContactCache private constructor() {

    private val customInfo = HashMap<String, String>()
    private val joinedConversations = HashSet<String?>()
    private var user: AppUser? = null
    private var attenderId: String? = null
    private var chatConfig: String? = null

    /**
     * Returns the live map, not a copy; changes through it change the cache.
     */
    fun getCustomInfo(): HashMap<String, String> = customInfo

    fun getJoinedConversations(): MutableSet<String?> = joinedConversations

    /** The operator the host app asked for, or null. */
    fun getAttenderId(): String? = attenderId

    /** The host app's chat configuration as JSON, or null. */
    fun getChatConfig(): String? = chatConfig

    /** The user the host app set; throws when there is none. */
    fun getUser(): AppUser = user ?: throw IllegalStateException("No user is set")

    fun setUser(user: AppUser?) {
        this.user = user
    }

    /** Drops one custom-info entry, or with a null key the whole visitor session. */
    fun removeSession(key: String?) {
        // A null key clears the session but leaves the attender id and chat configuration as they
        // are.
        if (key == null) {
            customInfo.clear()
            joinedConversations.clear()
            user = null
        } else {
            customInfo.remove(key)
        }
    }

    companion object {
        /**
         * One instance per process, created when the class loads.
         */
        private val instance = ContactCache()

        @JvmStatic
        fun getInstance(): ContactCache = instance
    }
}
