/*
 * Turns an incoming info event for a chat into a stored message and then runs the handling for its
 * event type. The payload table is mapped to a MessageEntity and, when the handler has an
 * application, to a Message. The "module" value picks a ChatEventType. ReOpen events are parked on
 * the handler for InfoMessageDelayCoroutine; every other event is inserted straight away. A
 * type-specific handler method then runs, and a chat notification is always processed last.
 */
package app.conversations.wms

import app.conversations.wms.WmsConversationsEventsHandler.ChatEventType
import app.launcher.LauncherUtil
import app.mappers.MessageMapper
import app.sync.MutexProvider
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ScreenShotUtil
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import mappers.toMessage
import java.util.Hashtable

internal class OnInfoMessageCoroutine(
  private val chid: String?,
  private val data: Hashtable<String, Any?>,
  private val handler: WmsConversationsEventsHandler
) {
  /**
   * The shared info-message mutex handles events one at a time; a null chid leaves the block with
   * nothing done.
   */
  suspend operator fun invoke() {
    MutexProvider.SyncLockProvider.infoMessageMutex().withLock {
      var chat: SalesIQChat? = null
      var chatId: String? = null
      var chatInfoEntity: MessageEntity? = null
      var message: Message? = null
      var type: ChatEventType? = null
      if (this.chid != null) {
        chatId = LiveChatUtil.getChatid(this.chid)
        chat = LiveChatUtil.getChat(chatId)
        chatInfoEntity = MessageMapper.toMessageEntity(data = data, chid = this.chid)
        message = handler.application?.let { application -> chatInfoEntity.toMessage(application, handler.gson) }
        // type stays null when "module" matches no ChatEventType value, so nothing is dispatched
        // and the event is not treated as a transfer.
        type = ChatEventType.values().find { it.value == data["module"]?.toString() }
        if (type != ChatEventType.ReOpen) handler.messagesDataSource.insertMessage(messageEntity = chatInfoEntity)
        else {
          // a reopened chat is kept pending and handled asynchronously
          handler.pendingEntity = chatInfoEntity
          // The launch is not awaited, so this call carries on to dispatch and notification
          // without waiting for the delayed handling.
          handler.scope.launch { InfoMessageDelayCoroutine(handler).invoke() }
        }
      } else return@withLock

      val isTransferAction = type != null && type in listOf(ChatEventType.AcceptTransfer, ChatEventType.AcceptForward)
      // chatInfoEntity is set whenever chid is non-null, which is the only path that reaches here;
      // the conversation time becomes the event's server time.
      if (isTransferAction && chatId != null) handler.messagesDataSource.updateConversationTime(id = chatId, time = chatInfoEntity!!.time.serverTime, isDeliver = true)

      // message is null when handler.application is null, which skips both type dispatch and the
      // UI refresh.
      if (message != null) {
        val attender = data["attenderemail"]?.toString()
        when (type) {
          ChatEventType.AcceptTransfer, ChatEventType.AcceptForward -> handler.handleAcceptTransfer(chat = chat, message = message, attender = attender)
          ChatEventType.AddSupportRepresentative -> handler.handleAddSupportRepresentative(chatId = chatId, chat = chat, message = message)
          ChatEventType.ForwardSupport -> handler.handleForwardSupport(chatId = chatId, data = data, message = message)
          ChatEventType.JoinSupport -> handler.handleJoinSupport(chatId = chatId, chat = chat, message = message)
          ChatEventType.UpdateChatParticipant -> handler.handleUpdateChatParticipant(chatId = chatId, message = message, chat = chat)
          ChatEventType.TransferChat -> handler.handleTransferChat(chatId = chatId, chat = chat, message = message)
          ChatEventType.Missed -> handler.handleMissed(chatId = chatId, message = message)
          else -> {}
        }

        // Missed events skip the screenshot-info reset and the launcher refresh.
        if (type != ChatEventType.Missed) {
          ScreenShotUtil.setScreenShotInfo(autoFillUI = false)
          LauncherUtil.refresh()
        }
      }

      // Runs for every event that gets here, including ReOpen and unmatched types; isTransferred
      // mirrors isTransferAction.
      handler.processChatNotification(chatId = chatInfoEntity!!.chatId, entity = chatInfoEntity, isInfo = true, isTransferred = isTransferAction)
    }
  }
}
