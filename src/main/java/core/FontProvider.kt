package core

import android.content.SharedPreferences
import android.os.Build
import com.zoho.livechat.android.provider.MobilistenInitProvider
import preferences.SettingsStore

/** The library's SharedPreferences and what the live connection tells the server about the app and device. */
object FontProvider {

    private const val LOG_TAG = "LiveChat"

    /**
     * Kept in memory only, so it is lost when the process ends.
     */
    private var activeChatId: String? = null

    /** The id of the chat open on screen; null when no chat is shown. */
    @JvmStatic
    fun getActiveChatId(): String? = activeChatId

    /** Called by the chat screen with the chat it shows, and with null when it closes. */
    @JvmStatic
    fun setActiveChatId(chatId: String?) {
        activeChatId = chatId
    }

    /** The library's SharedPreferences (the ones [SettingsStore] keeps); null before the app has started the library. */
    @JvmStatic
    fun getPreferences(): SharedPreferences? {
        // The application is null until the library has been started.
        val application = MobilistenInitProvider.getApplication() ?: return null
        return SettingsStore.getInstance(application).preferences
    }

    @JvmStatic
    fun getLogTag(): String = LOG_TAG

    /** A user agent: "package/version (Android release; API level; device model)". */
    @JvmStatic
    fun getAgent(): String {
        val application = MobilistenInitProvider.getApplication()
        val packageName = application?.packageName ?: "unknown"
        // For example "com.example.app/1.2 (Android 14; API 34; <model>)". The package is
        // "unknown" before the application exists.
        return "$packageName/${getAppVersion()} (Android ${Build.VERSION.RELEASE}; API ${Build.VERSION.SDK_INT}; ${Build.MODEL})"
    }

    /** The app and device as one JSON object: app package and version, OS, OS version, API level, maker and model. */
    @JvmStatic
    fun getClientInfo(): String {
        // linkedMapOf iterates in the order listed. "app" is null before the application exists.
        val info = linkedMapOf<String, Any?>(
            "app" to MobilistenInitProvider.getApplication()?.packageName,
            "app_version" to getAppVersion(),
            "os" to "Android",
            "os_version" to Build.VERSION.RELEASE,
            "api_level" to Build.VERSION.SDK_INT,
            "manufacturer" to Build.MANUFACTURER,
            "model" to Build.MODEL
        )
        return json.JsonUtils.toJson(info)
    }

    private fun getAppVersion(): String {
        val application = MobilistenInitProvider.getApplication() ?: return "unknown"
        return try {
            // versionName may be null, and any exception gives "unknown", so this never throws and
            // never returns null.
            application.packageManager.getPackageInfo(application.packageName, 0).versionName ?: "unknown"
        } catch (e: Exception) {
            "unknown"
        }
    }
}
