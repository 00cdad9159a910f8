/*
 * Marks a message as read when a read event arrives, under its own mutex, and then refreshes that
 * chat's notification state.
 */
package app.conversations.wms

import app.mappers.MessageMapper
import app.sync.MutexProvider
import common.StringUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.sync.withLock
import java.util.Hashtable

internal class OnMessageReadCoroutine(
  private val data: Hashtable<String, Any?>,
  private val handler: WmsConversationsEventsHandler
) {
  suspend operator fun invoke() {
    MutexProvider.SyncLockProvider.messageReadMutex().withLock {
      val msgHashtable = data["msg"] as? Hashtable<String, Any?>
      // toString on a null value gives the text "null", so chid is never null even when "msg" or
      // "chid" is missing.
      val chid = msgHashtable?.get("chid").toString()

      val chatid = LiveChatUtil.getChatid(chid)
      val entity = MessageMapper.toMessageEntity(data = data, chid = chid)
      val msgId = msgHashtable?.get("msguid")

      // The read status is updated only when both ids are valid, with every '%' in the message id
      // replaced by '_'.
      if (StringUtils.isValid(chatid) && StringUtils.isValid(msgId)) handler.messagesDataSource.updateReadStatus(null, chatid, msgId.toString().replace("%", "_"), true)
      // This runs even when the read status was not updated.
      handler.processChatNotification(chatId = entity.chatId)
    }
  }
}
