/*
 * Declares access to the library's stored settings, keyed by SettingKey, along with the app user
 * and custom info. Every method returns a SalesIQResult and none of them suspends, so each can be
 * called from plain code.
 */
package fa

import com.zoho.livechat.android.AppUser
import preferences.SettingKey
import result.SalesIQResult

/**
 * The library's preferences, the visitor's user and custom info.
 */
interface PreferenceStore {
    fun getBooleanPreference(preferenceKey: SettingKey, value: Boolean): SalesIQResult<Boolean>

    /**
     * The second argument is nullable here, while setStringPreference takes only a non-null value.
     */
    fun getStringPreference(preferenceKey: SettingKey, value: String?): SalesIQResult<String>

    fun setIntPreference(preferenceKey: SettingKey, value: Int): SalesIQResult<Unit>

    fun setLongPreference(preferenceKey: SettingKey, value: Long): SalesIQResult<Unit>

    fun setBooleanPreference(preferenceKey: SettingKey, value: Boolean): SalesIQResult<Unit>

    fun setStringPreference(preferenceKey: SettingKey, value: String): SalesIQResult<Unit>

    fun hasPreference(preferenceKey: SettingKey): SalesIQResult<Boolean>

    fun getUser(): SalesIQResult<AppUser>

    /**
     * A null user is accepted.
     */
    fun setUser(user: AppUser?): SalesIQResult<Unit>

    fun getCustomInfo(): SalesIQResult<HashMap<String, String>>

    fun putInfo(key: String, value: String): SalesIQResult<Unit>

    fun removeSession(key: String?): SalesIQResult<Unit>
}
