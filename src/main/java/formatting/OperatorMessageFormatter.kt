package formatting

import com.zoho.livechat.android.provider.MobilistenInitProvider
import preferences.SettingsStore

/**
 * Fills the placeholders of a message that operators configured: %visitor.name%,
 * %visitor.email% and %visitor.phone%; an unknown value leaves the placeholder out.
 */
object OperatorMessageFormatter {
    fun format(chatId: String, message: String): String {
        val settings = SettingsStore.getInstance(MobilistenInitProvider.getApplication())
        // Every occurrence is replaced, and an unknown value becomes "": "Hi %visitor.name%!" with
        // no name gives "Hi !".
        return message
            .replace("%visitor.name%", settings.getVisitorName().orEmpty())
            .replace("%visitor.email%", settings.getVisitorEmail().orEmpty())
            .replace("%visitor.phone%", settings.getVisitorPhone().orEmpty())
    }
}
