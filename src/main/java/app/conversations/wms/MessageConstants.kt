package app.conversations.wms

import com.zoho.livechat.android.modules.messages.domain.entities.Message

/**
 * STATUS_SENT is the enum's ordinal, so reordering Message.Status changes the stored value.
 */
internal object MessageConstants {
    /** The status a row stores for a sent message. */
    val STATUS_SENT = Message.Status.Sent.ordinal
}
