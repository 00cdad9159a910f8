package app.conversations.wms

import com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource
import com.zoho.livechat.android.utils.LiveChatUtil
import java.util.Hashtable

/** A chat's own data changed on the server (its "status"): the stored conversation follows. */
internal class NewChatCoroutine(
    private val data: Hashtable<String, Any?>,
    private val handler: WmsConversationsEventsHandler,
) {
    suspend operator fun invoke() {
        // Without a chat id nothing changes and no notification goes.
        val chatId = LiveChatUtil.getChatid(data["chid"]?.toString()) ?: return
        // A missing or non-numeric status leaves the stored one, but the notification still goes.
        data["status"]?.toString()?.toIntOrNull()?.let { ConversationsLocalDataSource().updateConversationStatus(chatId, it) }
        handler.processChatNotification(chatId)
    }
}
