package infomessages

import com.zoho.livechat.android.R

/**
 * The texts of the chat's info messages.
 */
object InfoMessages {
    enum class MessageKind { WaitingMessage }

    /** The text of an info message's action, or null for one without a text of its own. */
    fun getStringResourceId(action: String?): Int? = when (action) {
        "MISSED_CHAT" -> R.string.missed_chat
        else -> null
    }
}
