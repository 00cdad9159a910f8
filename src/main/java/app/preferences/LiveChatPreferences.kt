/*
 * Implements PreferenceStore by passing typed setting reads and writes to SettingsStore, with each
 * SettingKey converted through SettingKeyFactory. User, custom info and session calls go to
 * ContactCache. Each cache call runs inside runCatching and is converted by ResultWrapper, so an
 * exception comes back as a SalesIQResult instead of being thrown. A single instance per process
 * comes from getInstance, and both backing stores are fetched lazily on first use.
 */
package app.preferences

import android.app.Application
import caching.ContactCache
import preferences.SettingsStore
import com.zoho.livechat.android.AppUser
import keys.SettingKeyFactory
import preferences.SettingKey
import fa.PreferenceStore
import result.SalesIQResult
import salesiq.result.ResultWrapper

/**
 * The private constructor leaves getInstance as the only way to build one.
 */
internal class LiveChatPreferences private constructor(application: Application): PreferenceStore {

  private val store: ContactCache by lazy { ContactCache.getInstance() }
  /**
   * The application is used only here, on the first settings call.
   */
  private val settings: SettingsStore by lazy { SettingsStore.getInstance(application) }

  companion object {
    /**
     * Volatile makes the assignment visible to threads that read it outside the lock.
     */
    @Volatile
    private var instance: LiveChatPreferences? = null
    private val lock = Any()

    fun getInstance(application: Application): LiveChatPreferences {
      // The second null check inside the lock stops two threads that both saw null from building
      // two instances; later calls with another Application still receive the first instance.
      return instance ?: synchronized(lock) {
        instance ?: LiveChatPreferences(application).also {
          instance = it
        }
      }
    }
  }

  override fun getBooleanPreference(
    preferenceKey: SettingKey,
    value: Boolean
  ): SalesIQResult<Boolean> {
    return settings.getBooleanSetting(SettingKeyFactory.create(preferenceKey), value)
  }

  override fun getStringPreference(
    preferenceKey: SettingKey,
    value: String?
  ): SalesIQResult<String> {
    return settings.getString(SettingKeyFactory.create(preferenceKey), value)
  }

  override fun setIntPreference(preferenceKey: SettingKey, value: Int): SalesIQResult<Unit> {
    return settings.putInt(SettingKeyFactory.create(preferenceKey), value)
  }

  override fun setLongPreference(preferenceKey: SettingKey, value: Long): SalesIQResult<Unit> {
    return settings.putLong(SettingKeyFactory.create(preferenceKey), value)
  }

  override fun setBooleanPreference(
    preferenceKey: SettingKey,
    value: Boolean
  ): SalesIQResult<Unit> {
    return settings.setBoolean(SettingKeyFactory.create(preferenceKey), value)
  }

  override fun setStringPreference(
    preferenceKey: SettingKey,
    value: String
  ): SalesIQResult<Unit> {
    return settings.putString(SettingKeyFactory.create(preferenceKey), value)
  }

  override fun hasPreference(preferenceKey: SettingKey): SalesIQResult<Boolean> {
    return settings.hasKey(SettingKeyFactory.create(preferenceKey))
  }

  override fun getUser(): SalesIQResult<AppUser> {
    return ResultWrapper.fromResult(runCatching {
      store.getUser()
    })
  }

  override fun setUser(user: AppUser?): SalesIQResult<Unit> {
    return ResultWrapper.fromResult(runCatching {
      // A null user is handed to the cache as it is.
      store.setUser(user)
    })
  }

  override fun getCustomInfo(): SalesIQResult<HashMap<String, String>> {
    return ResultWrapper.fromResult(runCatching {
      // Returns the cache's own map from getCustomInfo.
      store.getCustomInfo()
    })
  }

  override fun putInfo(key: String, value: String): SalesIQResult<Unit> {
    return ResultWrapper.fromResult(runCatching {
      // Writes into the map returned by getCustomInfo; nothing else is called.
      store.getCustomInfo()[key] = value
    })
  }

  override fun removeSession(key: String?): SalesIQResult<Unit> {
    return ResultWrapper.fromResult(runCatching {
      // A null key is passed through unchanged; any exception from the cache becomes a failed
      // result.
      store.removeSession(key)
    })
  }
}
