package app.preferences

import android.app.Application
import aa.ContactCache
import ba.SettingsStore
import com.zoho.livechat.android.r_2
import da.toKey
import ea.SettingKey
import fa.PreferenceStore
import salesiq.result.ChatUpdateResult
import salesiq.result.ResultWrapper

internal class LiveChatPreferences private constructor(application: Application): PreferenceStore {

  /**
   * Created on first use, so an instance that only reads settings never builds the contact cache.
   */
  private val store: ContactCache by lazy { ContactCache.create() }
  /**
   * Created on first use; holds the Application passed to the constructor.
   */
  private val database: SettingsStore by lazy { SettingsStore.create(application) }

  companion object {
    private var instance: LiveChatPreferences? = null
    private val lock = Any()

    fun getInstance(application: Application): LiveChatPreferences {
      return instance ?: synchronized(lock) {
        LiveChatPreferences(application).also {
          instance = it
        }
      }
    }
  }

  override fun getBooleanPreference(
    preferenceKey: SettingKey,
    value: Boolean
  ): ChatUpdateResult<Boolean> {
    return database.getBoolean(preferenceKey.toKey(), value)
  }

  override fun getStringPreference(
    preferenceKey: SettingKey,
    value: String?
  ): ChatUpdateResult<String> {
    return database.getString(preferenceKey.toKey(), value)
  }

  override fun getIntPreference(preferenceKey: SettingKey, value: Int): ChatUpdateResult<Unit> {
    return database.putInt(preferenceKey.toKey(), value)
  }

  override fun getLongPreference(preferenceKey: SettingKey, value: Long): ChatUpdateResult<Unit> {
    return database.putLong(preferenceKey.toKey(), value)
  }

  override fun setBooleanPreference(
    preferenceKey: SettingKey,
    value: Boolean
  ): ChatUpdateResult<Unit> {
    return database.setBoolean(preferenceKey.toKey(), value)
  }

  override fun setStringPreference(
    preferenceKey: SettingKey,
    value: String
  ): ChatUpdateResult<Unit> {
    return database.putString(preferenceKey.toKey(), value)
  }

  override fun hasPreference(preferenceKey: SettingKey): ChatUpdateResult<Boolean> {
    return database.hasKey(preferenceKey.toKey())
  }

  override fun getUser(): ChatUpdateResult<r_2> {
    // runCatching turns any exception from the cache into a failed result instead of throwing to
    // the caller.
    return ResultWrapper.fromObject(runCatching {
      store.getUser()
    })
  }

  override fun setUser(user: r_2?): ChatUpdateResult<Unit> {
    // A null user is passed through to the cache unchanged; failures come back as a result.
    return ResultWrapper.fromObject(runCatching {
      store.setUser(user)
    })
  }

  override fun getAllPreferences(): ChatUpdateResult<HashMap<String, String>> {
    return ResultWrapper.fromObject(runCatching {
      // Returns the cache's own map from getInfo.
      store.getInfo()
    })
  }

  override fun putInfo(key: String, value: String): ChatUpdateResult<Unit> {
    return ResultWrapper.fromObject(runCatching {
      // Writes into the map returned by getInfo; nothing else is called.
      store.getInfo()[key] = value
    })
  }

  override fun removeSession(key: String?): ChatUpdateResult<Unit> {
    return ResultWrapper.fromObject(runCatching {
      // A null key is passed through to the cache as is.
      store.removeSession(key)
    })
  }
}
