package app.conversations.wms

import ac.StringUtils
import ac.VibrationUtils
import android.app.Application
import android.content.ContentResolver
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import ba.SettingsStore
import com.google.gson.Gson
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import fb.MessageRepository
import app.messages.MessagesRepository
import kb.toMessage
import kb.toMessageEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import w8.FontProvider
import app.launcher.ConversationsNotifier
import y8.MutexProvider
import java.util.Hashtable

class WmsConversationsEventsHandler private constructor() {
    companion object {
        private val lock = Any()
        @Volatile
        private var sInstance: WmsConversationsEventsHandler? = null
        @JvmStatic
        val instance: WmsConversationsEventsHandler
            get() {
                if (sInstance != null) {
                    return sInstance as WmsConversationsEventsHandler
                }
                synchronized(lock) {
                    if (sInstance == null) {
                        sInstance = WmsConversationsEventsHandler()
                    }
                }
                return sInstance as WmsConversationsEventsHandler
            }
    }

    private val scope: CoroutineScope
        get() = MutexProvider.getCoroutineScope()
    private val database: SettingsStore by lazy {
        SettingsStore.getInstance(application!!)
    }
    private val conversationsDao: com.zoho.livechat.android.modules.conversations.data.local.a_2 by lazy {
        ConversationDbProvider.instance
    }
    private val sessionStore: MessagesRepository by lazy {
        MessagesRepository.getInstance(application!!)
    }
    private val fileHandler: MessageRepository by lazy {
        ChatStorageProvider.instance
    }
    private val gson: Gson by lazy {
        GsonProvider.instance
    }

    // Stored message that the next incoming text message replaces
    private var pendingEntity: MessageEntity? = null
    private var messageJob: Job? = null
    private var chatJob: Job? = null
    private val application: Application?
        get() = MobilistenInitProvider.a()
    private val contentResolver: ContentResolver?
        get() = application?.contentResolver

    fun processMessageTables(
        messageTables: List<Hashtable<String, Any?>>,
        chatEventType: String? = null,
        chatId: String? = null,
        conversationCount: Boolean = false,
        isMuted: Boolean = false,
        callBack: (() -> Unit)? = null
    ) {
        messageJob?.cancel()
        var isCompleted = false
        var currentChatId = chatId
        var currentCallBack = callBack
        val job = scope.launch {
            OnBotMessagesContinuation(
                messageTables,
                conversationCount,
                currentCallBack,
                currentChatId,
                chatEventType,
                this@WmsConversationsEventsHandler,
                isCompleted,
                isMuted
            )
        }
        if (!isMuted) {
            messageJob = job
        }
        if (!isMuted) {
            messageJob?.invokeOnCompletion { throwable ->
                scope.launch {
                    BotMessagesCancelCoroutine(
                        throwable,
                        currentChatId,
                        this@WmsConversationsEventsHandler,
                        messageTables,
                        chatEventType,
                        conversationCount,
                        currentCallBack,
                        isCompleted
                    )
                }
            }
        }
    }

    fun onNewMessage(messageTable: Hashtable<String, Any?>) {
        scope.launch {
            onTextMessage(messageTable)
        }
    }

    fun onChatEnded(messageTable: Hashtable<String, Any?>) {
        scope.launch {
            OnForwardSupportContinuation(messageTable, this@WmsConversationsEventsHandler, null)
        }
    }

    fun onChatDeleted(messageTable: Hashtable<String, Any?>) {
        scope.launch {
            OnInfoMessageCoroutine(messageTable, null)
        }
    }

    fun onChatTransfer(messageTable: Hashtable<String, Any?>) {
        scope.launch {
            WmsTextMessageCoroutine(messageTable, this@WmsConversationsEventsHandler, null)
        }
    }

    fun onChatStatus(data: Hashtable<String, Any?>?) {
        scope.launch {
            OnChatParticipantUpdateContinuation(data, this@WmsConversationsEventsHandler, null)
        }
    }

    fun onChatUpdate(messageTable: Hashtable<String, Any?>) {
        scope.launch {
            NewChatCoroutine(messageTable, this@WmsConversationsEventsHandler, null)
        }
    }

    fun onConversationEnded(messageTable: Hashtable<String, Any?>, messageId: String?) {
        scope.launch {
            OnMessageReadCoroutine(messageId, messageTable, this@WmsConversationsEventsHandler, null)
        }
    }

    fun onMessageUpdate(messageTable: Hashtable<String, Any?>) {
        scope.launch {
            OnAttachmentMessageAction(messageTable, this@WmsConversationsEventsHandler, null)
        }
    }

    private fun dispatchHashtable(data: Hashtable<String, Any?>, messageId: String?) {
        scope.launch {
            OnBotMessage(data, messageId, this@WmsConversationsEventsHandler, null)
        }
    }

    private fun showNotification(entity: MessageEntity, message: String?) {
        application?.takeIf { app ->
            LiveChatUtil.canShowInAppNotification() && contentResolver != null
        }?.let {
            com.zoho.livechat.android.provider.a_2.insertPushNotification(
                contentResolver!!,
                entity.chatId,
                entity.sender,
                entity.displayName,
                com.zoho.livechat.android.provider.b_2.b_3.WMS,
                null,
                null,
                message,
                null,
                null,
                entity.time.serverTime
            )
            com.zoho.livechat.android.d_2.f(
                it,
                entity.chatId,
                entity.acknowledgementKey,
                StringUtils.orEmpty(entity.displayName),
                message,
                ZohoLiveChat.f_2.d().toString()
            )
        }
    }

    private suspend fun onTextMessage(messageTable: Hashtable<String, Any?>) {
        val mutex = MutexProvider.Locks.getMessageMutex()
        mutex.lock()
        try {
            try {
                val str = messageTable["chid"] ?: (messageTable["r_chat_id"])

                val chatId = str.toString()
                val chatId2 = LiveChatUtil.getChatid(chatId)
                LiveChatUtil.getChat(chatId2)?.let { chat ->
                    var chatUnreadCount: Int? = null
                    val entity = messageTable.toMessageEntity(chatId, chat = chat)
                    val message = application?.let {
                        entity.toMessage(it, gson)
                    }
                    val prefs = FontProvider.getSharedPreferences()
                    if (prefs != null) {
                        val messageId = prefs.getString("proactive_received_msgid", "id")
                        if (shouldShowNotification(entity, chat)) {
                            if (messageId != null && !messageId.equals(entity.messageId, true)) {
                                showNotification(entity, StringUtils.orEmpty(message?.message))
                                if (chat.status != 4 && chat.status != 3) {
                                    // Own messages leave the conversation unread count at zero
                                    chatUnreadCount = if (entity.sender == database.getUserId()) 0 else chat.unreadCount + 1
                                    LiveChatUtil.updateBadgeListener(ZohoLiveChat.f_2.d() + 1)
                                }
                                prefs.edit().apply {
                                    remove("proactive_received_msgid")
                                    apply()
                                }
                            }
                        }
                    }
                    if (StringUtils.isNull(pendingEntity)) {
                        fileHandler.saveMessage(entity)
                    } else if (pendingEntity != null) {
                        val result = fileHandler.replaceMessage(pendingEntity!!, entity)
                        if (result.isSuccess) {
                            pendingEntity = null
                        }
                    }
                    if (chatId2 != null) {
                        conversationsDao.o(
                            chatId2,
                            entity.time.serverTime,
                            unreadCount = chatUnreadCount,
                            lastMessage = message,
                            queuePosition = 0L,
                            averageResponseTime = 0L
                        )
                    }
                    refreshChat(chatId2, updateTimer = true)
                }
            } catch (e: Throwable) {
                LiveChatUtil.log(e)
            }
            ConversationsNotifier.notifyConversationsChanged()
        } finally {
            mutex.unlock()
        }
    }

    private suspend fun updateAsLastMessage(entity: MessageEntity) {
        val conversationId = entity.chatId
        val messageTime = entity.time.serverTime
        val message = application?.let {
            entity.toMessage(
                it,
                gson,
                conversationFilter = sessionStore.getConversationFilter()
            )
        }
        val hasBot = entity.isBot
        conversationsDao.o(
            conversationId,
            messageTime,
            isBotAttender = hasBot,
            lastMessage = message
        )
        refreshChat(entity.chatId, null, true)
    }

    private enum class ChatEventType(val value: String) {
        AcceptTransfer("acctranschat"), AddSupportRepresentative("addsupportrep"), AcceptForward("acceptforward"),
        ForwardSupport("forwardsupport"), JoinSupport("joinsupport"), TransferChat("transchat"), ReOpen("reopen"), Missed("missed"),UpdateChatParticipant("updatechatparticipant")
    }

    private suspend fun onChatTransfer(chatId: String?, chat: SalesIQChat?, data: Message) {
        chatId?.let { chatId ->
            var chatUnreadCount = chat?.unreadCount
            chatUnreadCount = chatUnreadCount?.plus(1)
            conversationsDao.o(
                chatId,
                data.serverTime,
                isBotAttender = false,
                unreadCount = chatUnreadCount,
                attenderName = data.infoMessage?.operationUser?.name?.trim()?.toString(),
                attenderId = data.infoMessage?.operationUser?.id,
                attenderImageKey = data.infoMessage?.operationUser?.imageFileKey
            )
        }
    }

    private suspend fun onChatUpdate(chatId: String?, chat: SalesIQChat?, data: Message) {
        chatId?.let { chatId ->
            var chatUnreadCount = chat?.unreadCount
            chatUnreadCount = chatUnreadCount?.plus(1)
            conversationsDao.o(
                chatId,
                data.serverTime,
                unreadCount = chatUnreadCount
            )
        }
    }

    private suspend fun onChatParticipantUpdate(chatId: String?, data: Message, chat: SalesIQChat?) {
        chatId?.let { chatId ->
            var chatUnreadCount = chat?.unreadCount
            val infoMessage =
                data.infoMessage
            // A monitor joining only bumps the unread count; other updates change the attender
            val result = if (infoMessage?.mode == Message.InfoMessage.a_2.ChatMonitorJoin.value) {
                chatUnreadCount = chatUnreadCount?.plus(1)
                conversationsDao.o(
                    chatId,
                    data.serverTime,
                    unreadCount = chatUnreadCount
                )
            } else {
                null
            }
            if (result == null) {
                conversationsDao.o(
                    chatId,
                    data.serverTime,
                    attenderName = data.infoMessage?.operationUser?.name?.trim()?.toString(),
                    attenderId = data.infoMessage?.operationUser?.id,
                    attenderImageKey = data.infoMessage?.operationUser?.imageFileKey
                )
            }
        }
    }

    private suspend fun onForwardSupport(
        chatId: String?,
        data: Hashtable<String, Any?>,
        message: Message
    ) {
        chatId?.let { chatId ->
            conversationsDao.n(
                chatId,
                StringUtils.toLongOrDefault(data["current_position"].toString(), -1L),
                StringUtils.toLongOrDefault(data["average_response_time"].toString(), -1L)
            )
            conversationsDao.o(
                chatId,
                message.serverTime
            )
        }
    }

    private suspend fun setLastMessageTime(chatId: String?, data: Message) {
        chatId?.let { chatId ->
            conversationsDao.o(
                chatId,
                data.serverTime
            )
        }
    }

    private suspend fun onChatDeleted(chatId: String?, chat: SalesIQChat?, data: Message) {
        chatId?.let { chatId ->
            var chatUnreadCount = chat?.unreadCount
            chatUnreadCount = chatUnreadCount?.plus(1)
            conversationsDao.o(
                chatId,
                data.serverTime,
                isBotAttender = false,
                unreadCount = chatUnreadCount,
                attenderName = data.infoMessage?.operationUser?.name?.trim()?.toString(),
                attenderId = data.infoMessage?.operationUser?.id,
                attenderImageKey = data.infoMessage?.operationUser?.imageFileKey
            )
        }
    }

    private suspend fun onChatStatus(chat: SalesIQChat?, data: Message, attenderEmail: String?) {
        chat?.let { chat ->
            FontProvider.getSharedPreferences()?.edit()?.apply {
                putString("attenderemail", attenderEmail)
                apply()
            }
            conversationsDao.o(
                data.chatId,
                data.serverTime,
                false,
                chat.unreadCount + 1,
                data.infoMessage?.operationUser?.name?.trim()?.toString(),
                attenderEmail,
                data.infoMessage?.operationUser?.id,
                data.infoMessage?.operationUser?.imageFileKey,
                data,
                0L,
                0L
            )
        }
    }

    private suspend fun shouldShowNotification(entity: MessageEntity, chat: SalesIQChat, checkChatAvail: Boolean = true): Boolean {
        val sender = entity.sender
        val isSameChat = sender == null || sender.startsWith("$") || chat.chid == FontProvider.getActiveChatId() ||
                LiveChatUtil.isNotificationShown(
                    entity.chatId,
                    entity.time.serverTime
                )
        if (isSameChat) return false
        if (!checkChatAvail) return true
        return fileHandler.hasMessage(entity.chatId, entity.messageId)
            .data != true
    }

    private fun refreshChat(
        chatid: String?,
        entity: MessageEntity? = null,
        updateTimer: Boolean = false,
        isRefresh: Boolean = false,
        restartChatId: String? = null,
        shouldShowWaitingTimer: Boolean = false
    ) {
        application?.let { app ->
            LocalBroadcastManager.getInstance(app).apply {
                sendBroadcast(Intent("receivelivechat").apply {
                    putExtra("message", "refreshchat")
                    restartChatId?.let { putExtra("rchid", it) }
                    (chatid ?: entity?.chatId)?.let { putExtra("chid", it) }
                    if (shouldShowWaitingTimer) {
                        putExtra("StartWaitingTimer", true)
                    }
                    if (isRefresh && StringUtils.isNotNull(entity?.displayName)) {
                        VibrationUtils.vibrate(app, longArrayOf(0, 120, 1000, 0))
                        putExtra("show_connected_to_banner", true)
                        putExtra("attender_name", entity?.displayName)
                    }
                })
            }
            if (updateTimer) {
                LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("receivelivechat").apply {
                    putExtra("message", "endchattimer")
                })
            }
        }
    }
}
