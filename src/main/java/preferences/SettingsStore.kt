/*
 * Keeps the library's settings and the visitor's identity in one private SharedPreferences file
 * named by PREFERENCES_NAME, behind one shared instance. The generic getters and putters run their
 * work through runCatchingResult. A RuntimeException thrown while reading or writing therefore
 * comes back as a failed result instead of reaching the caller. The identity getters read the
 * fixed keys in the companion directly and return null when a key is absent. Writes use apply, so
 * they reach memory at once and disk later.
 */
package preferences

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.zoho.livechat.android.provider.MobilistenInitProvider
import result.SalesIQResult

/**
 * The library's settings and the visitor's identity, kept in the running application's
 * SharedPreferences.
 */
class SettingsStore private constructor() {

    /**
     * Looked up again on every access from the application the init provider holds, so this object
     * caches no SharedPreferences of its own.
     */
    val preferences: SharedPreferences
        get() = MobilistenInitProvider.getApplication().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Reads through the map of all entries rather than getLong, so a value saved with putInt comes
     * back too: putInt(key, 5) gives 5L, and a stored 2.7f gives 2L. An absent key, or a value
     * that is not a Number, gives the default.
     */
    fun getSetting(key: String, default: Long): SalesIQResult<Long> =
        runCatchingResult { (preferences.all[key] as? Number)?.toLong() ?: default }

    /**
     * getBoolean throws ClassCastException when the key holds another type, and the wrapper turns
     * that into a failure.
     */
    fun getBooleanSetting(key: String, default: Boolean = false): SalesIQResult<Boolean> =
        runCatchingResult { preferences.getBoolean(key, default) }

    /**
     * When the key is absent and default is null, the !! throws NullPointerException, which
     * becomes a failure result rather than a null value.
     */
    fun getString(key: String, default: String?): SalesIQResult<String> = runCatchingResult { preferences.getString(key, default)!! }

    /**
     * apply commits to memory at once and to disk in the background, so success means only that
     * the in-memory write happened.
     */
    fun putInt(key: String, value: Int): SalesIQResult<Unit> = runCatchingResult { preferences.edit().putInt(key, value).apply() }

    fun putLong(key: String, value: Long): SalesIQResult<Unit> = runCatchingResult { preferences.edit().putLong(key, value).apply() }

    /**
     * A null value removes the key, as SharedPreferences.Editor treats putString with null.
     */
    fun putString(key: String, value: String?): SalesIQResult<Unit> = runCatchingResult { preferences.edit().putString(key, value).apply() }

    fun setBoolean(key: String, value: Boolean): SalesIQResult<Unit> = runCatchingResult { preferences.edit().putBoolean(key, value).apply() }

    fun hasKey(key: String): SalesIQResult<Boolean> = runCatchingResult { preferences.contains(key) }

    /**
     * The identity getters from here on are not wrapped: they return null for an absent key and
     * let any exception through.
     */
    fun getScreenName(): String? = preferences.getString(SCREEN_NAME, null)

    fun getAppId(): String? = preferences.getString(APP_ID, null)

    fun getVisitorId(): String? = preferences.getString(VISITOR_ID, null)

    fun getVisitorWmsId(): String? = preferences.getString(VISITOR_WMS_ID, null)

    /** The sender id of the visitor's own messages. */
    fun getUserId(): String? = getVisitorWmsId()

    fun getSessionId(): String? = preferences.getString(SESSION_ID, null)

    fun getZldt(): String? = preferences.getString(ZLDT, null)

    fun getVisitorName(): String? = preferences.getString(VISITOR_NAME, null)

    fun getVisitorEmail(): String? = preferences.getString(VISITOR_EMAIL, null)

    fun getVisitorPhone(): String? = preferences.getString(VISITOR_PHONE, null)

    fun getLanguage(): String? = preferences.getString(LANGUAGE, null)

    fun getTimeZone(): String? = preferences.getString(TIME_ZONE, null)

    fun getWaitingMessage(): String? = preferences.getString(WAITING_MESSAGE, null)

    fun getPageTitle(): String? = preferences.getString(PAGE_TITLE, null)

    fun getPageUrl(): String? = preferences.getString(PAGE_URL, null)

    /**
     * Only RuntimeException is turned into a failure; an Error such as OutOfMemoryError still
     * propagates to the caller.
     */
    private inline fun <T> runCatchingResult(block: () -> T): SalesIQResult<T> = try {
        SalesIQResult.success(block())
    } catch (e: RuntimeException) {
        SalesIQResult.failure(e)
    }

    companion object {
        const val PREFERENCES_NAME = "livechat_preferences"
        const val SCREEN_NAME = "screenname"
        const val APP_ID = "appid"
        const val VISITOR_ID = "visitorid"
        const val VISITOR_WMS_ID = "wmsid"
        const val SESSION_ID = "sid"
        const val ZLDT = "zldt"
        const val VISITOR_NAME = "livechatname"
        const val VISITOR_EMAIL = "livechatemail"
        const val VISITOR_PHONE = "livechatphone"
        const val LANGUAGE = "language"
        const val TIME_ZONE = "timezone"
        const val WAITING_MESSAGE = "waitingmessage"
        const val PAGE_TITLE = "pagetitle"
        const val PAGE_URL = "pageurl"

        /**
         * Created once with the companion; getInstance returns this same object whatever
         * application is passed.
         */
        private val instance = SettingsStore()

        @JvmStatic
        fun getInstance(application: Application): SettingsStore = instance
    }
}
