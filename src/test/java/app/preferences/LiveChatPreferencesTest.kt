/*
 * Walks LiveChatPreferences through typed preferences keyed by SettingKey, the app user, and
 * custom info pairs. Each getter returns a result whose data holds the value. removeSession clears
 * the user and custom info.
 */
package app.preferences

import com.zoho.livechat.android.Host
import com.zoho.livechat.android.AppUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import preferences.SettingKey

@RunWith(RobolectricTestRunner::class)
class LiveChatPreferencesTest {

    @Test
    fun keepsPreferencesUserAndInfo() {
        val preferences = LiveChatPreferences.getInstance(Host.start())

        // Before any set, hasPreference is false and the getter returns the given default, true.
        assertFalse(preferences.hasPreference(SettingKey.IsLoggerEnabled).data!!)
        assertEquals(true, preferences.getBooleanPreference(SettingKey.IsLoggerEnabled, true).data)
        preferences.setBooleanPreference(SettingKey.IsLoggerEnabled, false)
        // Once a value is stored, the default passed to the getter is ignored.
        assertEquals(false, preferences.getBooleanPreference(SettingKey.IsLoggerEnabled, true).data)
        assertTrue(preferences.hasPreference(SettingKey.IsLoggerEnabled).data!!)
        preferences.setStringPreference(SettingKey.ShowFeedbackAfterSkip, "yes")
        assertEquals("yes", preferences.getStringPreference(SettingKey.ShowFeedbackAfterSkip, null).data)

        // Clearing the session first makes getUser fail rather than return a user left over from
        // an earlier test.
        preferences.removeSession(null)
        assertFalse(preferences.getUser().isSuccess)
        val user = AppUser()
        preferences.setUser(user)
        // assertSame checks that the stored instance itself comes back.
        assertSame(user, preferences.getUser().data)

        preferences.putInfo("plan", "gold")
        preferences.putInfo("city", "Oslo")
        // With a key, removeSession drops just that entry: "plan" stays and "city" goes. With
        // null, as below, the whole map is emptied.
        preferences.removeSession("city")
        assertEquals(mapOf("plan" to "gold"), preferences.getCustomInfo().data)
        preferences.removeSession(null)
        assertTrue(preferences.getCustomInfo().data!!.isEmpty())
    }
}
