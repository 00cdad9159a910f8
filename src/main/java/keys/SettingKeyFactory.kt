package keys

import preferences.SettingKey

/**
 * The key is built from the enum constant's name. For example, constant X gives "setting_X", so
 * renaming a constant leaves its stored value under the old key.
 */
object SettingKeyFactory {
    /** The preference key under which a setting is stored. */
    @JvmStatic
    fun create(key: SettingKey): String = "setting_" + key.name
}
