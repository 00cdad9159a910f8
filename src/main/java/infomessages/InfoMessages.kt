package infomessages

import com.zoho.livechat.android.R

/**
 * The texts of the chat's info messages.
 */
object InfoMessages {
    /**
     * WaitingMessage is the only kind, so a when over MessageKind needs no else branch while that
     * holds.
     */
    enum class MessageKind { WaitingMessage }

    /**
     * The text of an info message's action (the chat's event, upper case), or null for one without
     * a text of its own. The text of an operator's event takes the operator's name; the end of a
     * chat without one is the visitor's own.
     */
    fun getStringResourceId(action: String?, operatorName: String? = null): Int? = when (action) {
        "MISSED_CHAT", "MISSED" -> R.string.missed_chat
        "JOINSUPPORT" -> R.string.info_join_support
        "ADDSUPPORTREP" -> R.string.info_add_support_rep
        "TRANSCHAT" -> R.string.info_transfer_chat
        "ACCTRANSCHAT" -> R.string.info_accept_transfer
        "FORWARDSUPPORT" -> R.string.info_forward_support
        "ACCEPTFORWARD" -> R.string.info_accept_forward
        "UPDATECHATPARTICIPANT" -> R.string.info_update_participant
        "REOPEN" -> R.string.info_reopen
        "ENDCHAT" -> if (operatorName == null) R.string.info_chat_ended else R.string.info_chat_ended_by
        else -> null
    }
}
