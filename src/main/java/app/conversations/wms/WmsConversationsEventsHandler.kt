/*
 * Receives live-chat events as hashtables and handles each one in a coroutine on a shared scope,
 * which stores the message, updates the conversation row and tells the chat screens to refresh.
 * Most entry points launch an event-specific coroutine object that is handed this singleton and
 * calls back into its internal methods (the handle* updates, onTextMessage,
 * processChatNotification) for its writes. Text messages take a shared message mutex, so they are
 * stored one at a time. Bot message batches go through processMessageTables, where each new batch
 * cancels the unmuted one still running. Refreshes reach the UI as local broadcasts with the
 * action "receivelivechat".
 */
package app.conversations.wms

import ac.VibrationUtils
import common.StringUtils
import extensions.isNotNull
import extensions.isNull
import android.app.Application
import android.content.ContentResolver
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import preferences.SettingsStore
import com.google.gson.Gson
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.ui.activities.ChatActivity
import local.MessagesLocalDataSource
import app.messages.MessagesRepository
import mappers.toMessage
import app.mappers.MessageMapper
import com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource
import com.zoho.livechat.android.provider.DatabaseUtility
import com.zoho.livechat.android.provider.SalesIQContract
import json.GsonProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import core.FontProvider
import app.launcher.ConversationsNotifier
import app.sync.MutexProvider
import java.util.Hashtable

/**
 * Single process-wide handler: the constructor is private, so the only way to get it is through
 * instance.
 */
class WmsConversationsEventsHandler private constructor() {
    companion object {
        private val lock = Any()
        @Volatile
        private var sInstance: WmsConversationsEventsHandler? = null
        @JvmStatic
        val instance: WmsConversationsEventsHandler
            get() {
                // Fast path without locking; @Volatile makes an instance written by another thread
                // visible here.
                if (sInstance != null) {
                    return sInstance as WmsConversationsEventsHandler
                }
                synchronized(lock) {
                    // Checked again inside the lock so that two threads that both passed the first
                    // check still create only one instance.
                    if (sInstance == null) {
                        sInstance = WmsConversationsEventsHandler()
                    }
                }
                return sInstance as WmsConversationsEventsHandler
            }
    }

    /**
     * Not cached: every access asks MutexProvider for the scope, so all launches here share
     * whatever scope it returns.
     */
    internal val scope: CoroutineScope
        get() = MutexProvider.getCoroutineScope()
    /**
     * Created on first use and then kept; the first access throws if the application is still null
     * at that moment.
     */
    private val settings: SettingsStore by lazy {
        SettingsStore.getInstance(application!!)
    }
    private val conversationsDao: ConversationsLocalDataSource by lazy {
        ConversationsLocalDataSource()
    }
    private val messagesRepository: MessagesRepository by lazy {
        MessagesRepository.getInstance(application!!)
    }
    internal val messagesDataSource: MessagesLocalDataSource by lazy {
        MessagesLocalDataSource()
    }
    internal val gson: Gson by lazy {
        GsonProvider.getGson()
    }

    // Stored message that the next incoming text message replaces
    internal var pendingEntity: MessageEntity? = null
    /**
     * Job of the latest unmuted bot message batch, cancelled by the next processMessageTables
     * call.
     */
    private var messageJob: Job? = null
    internal var job: Job? = null
    /**
     * Looked up on every access and may be null, so each path that needs a context checks it
     * first.
     */
    internal val application: Application?
        get() = MobilistenInitProvider.getApplication()
    private val contentResolver: ContentResolver?
        get() = application?.contentResolver

    /**
     * Runs one batch of bot message tables in a coroutine. An unmuted batch replaces any earlier
     * unmuted batch and gets a completion handler that runs the cancellation coroutine, which
     * receives the same tables, chat id and callback.
     */
    fun processMessageTables(
        messageTables: List<Hashtable<String, Any?>>,
        chatEventType: String? = null,
        chatId: String? = null,
        conversationCount: Boolean = false,
        isMuted: Boolean = false,
        callBack: (() -> Unit)? = null
    ) {
        // The cancelled job completes with a CancellationException, so its own completion handler
        // still runs.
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
            )()
        }
        // Muted batches are not stored, so a later call cannot cancel them and they get no
        // completion handler.
        if (!isMuted) {
            messageJob = job
        }
        if (!isMuted) {
            // invokeOnCompletion fires on normal end, cancellation or failure (throwable is null
            // only on a normal end). The handler launches a new coroutine because it runs
            // synchronously and cannot suspend.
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
                    )()
                }
            }
        }
    }

    /**
     * Text messages go straight to onTextMessage, which takes the message mutex.
     */
    fun onNewMessage(messageTable: Hashtable<String, Any?>) {
        scope.launch {
            onTextMessage(messageTable)
        }
    }

    fun onChatEnded(messageTable: Hashtable<String, Any?>) {
        scope.launch {
            OnForwardSupportContinuation(messageTable, this@WmsConversationsEventsHandler)()
        }
    }

    /**
     * The chat id is read from "chid" here; if the key is missing the coroutine gets null.
     */
    fun onChatEvent(messageTable: Hashtable<String, Any?>) {
        scope.launch {
            OnInfoMessageCoroutine(messageTable["chid"]?.toString(), messageTable, this@WmsConversationsEventsHandler)()
        }
    }

    fun onChatTransfer(messageTable: Hashtable<String, Any?>) {
        scope.launch {
            WmsTextMessageCoroutine(messageTable, this@WmsConversationsEventsHandler)()
        }
    }

    fun onChatStatus(data: Hashtable<String, Any?>?) {
        scope.launch {
            OnChatParticipantUpdateContinuation(data, this@WmsConversationsEventsHandler)()
        }
    }

    fun onChatUpdate(messageTable: Hashtable<String, Any?>) {
        scope.launch {
            NewChatCoroutine(messageTable, this@WmsConversationsEventsHandler)()
        }
    }

    fun onMessageRead(messageTable: Hashtable<String, Any?>, messageId: String?) {
        scope.launch {
            OnMessageReadCoroutine(messageTable, this@WmsConversationsEventsHandler)()
        }
    }

    fun onMessageUpdate(messageTable: Hashtable<String, Any?>) {
        scope.launch {
            OnAttachmentMessageAction(messageTable, this@WmsConversationsEventsHandler)()
        }
    }

    /**
     * Runs onBotMessage for a single table on the shared scope.
     */
    internal fun dispatchHashtable(data: Hashtable<String, Any?>, messageId: String?) {
        scope.launch {
            onBotMessage(data, messageId, this@WmsConversationsEventsHandler)
        }
    }

    /**
     * Records the notification through DatabaseUtility and then shows it, but only when in-app
     * notifications are allowed and both the application and its content resolver exist. The
     * unread total passed is read at the moment of showing.
     */
    private fun showNotification(entity: MessageEntity, message: String?) {
        application?.takeIf { app ->
            LiveChatUtil.canShowInAppNotification() && contentResolver != null
        }?.let {
            DatabaseUtility.insertPushNotification(
                contentResolver!!,
                entity.chatId,
                entity.sender,
                entity.displayName,
                SalesIQContract.NotificationSource.WMS,
                null,
                null,
                message,
                null,
                null,
                entity.time.serverTime
            )
            com.zoho.livechat.android.ChatNotification.show(
                it,
                entity.chatId,
                entity.acknowledgementKey,
                StringUtils.orEmpty(entity.displayName),
                message,
                ZohoLiveChat.UnreadMessages.getCount().toString()
            )
        }
    }

    /**
     * Stores one incoming text message, may notify about it and adjust unread counts, updates the
     * conversation row and refreshes the chat screens.
     */
    internal suspend fun onTextMessage(messageTable: Hashtable<String, Any?>) {
        val mutex = MutexProvider.SyncLockProvider.getMessageMutex()
        // The lock covers the whole body, so two text messages cannot interleave their reads and
        // writes of pendingEntity and unread counts. The finally block releases it even on failure
        // or cancellation.
        mutex.lock()
        try {
            // Every error is only logged, so listeners at notifyConversationsChanged are told of a
            // change even when storing fails.
            try {
                // "chid" wins over "r_chat_id"; if both are absent the id becomes the string
                // "null".
                val chatId = (messageTable["chid"] ?: messageTable["r_chat_id"]).toString()
                val localChatId = LiveChatUtil.getChatid(chatId)
                // When no local chat matches, nothing is stored, but listeners are still notified
                // below.
                LiveChatUtil.getChat(localChatId)?.let { chat ->
                    var chatUnreadCount: Int? = null
                    val entity = MessageMapper.toMessageEntity(messageTable, chid = chatId, chat = chat)
                    val message = application?.let {
                        entity.toMessage(it, gson)
                    }
                    val prefs = FontProvider.getPreferences()
                    if (prefs != null) {
                        // With no stored id the default "id" is returned, which differs from a
                        // real message id, so the notification check goes ahead.
                        val messageId = prefs.getString("proactive_received_msgid", "id")
                        if (shouldShowNotification(entity, chat)) {
                            // If the stored id equals this message id (ignoring case), nothing is
                            // shown and no count changes. Otherwise the message is shown and the
                            // key is removed afterwards.
                            if (messageId != null && !messageId.equals(entity.messageId, true)) {
                                showNotification(entity, StringUtils.orEmpty(message?.message))
                                // For chats whose status is neither 4 nor missed, an unread count
                                // of 2 becomes 3 for another sender's message, or 0 for the user's
                                // own. The badge gets the current total plus one.
                                if (chat.status != 4 && chat.status != ChatActivity.STATUS_MISSED) {
                                    // Own messages leave the conversation unread count at zero
                                    chatUnreadCount = if (entity.sender == settings.getUserId()) 0 else chat.unreadCount + 1
                                    LiveChatUtil.updateBadgeListener(ZohoLiveChat.UnreadMessages.getCount() + 1)
                                }
                                prefs.edit().apply {
                                    remove("proactive_received_msgid")
                                    apply()
                                }
                            }
                        }
                    }
                    // With no pending entity the message is inserted. Otherwise it takes the place
                    // of the pending one, which is cleared only if the replacement succeeds, so
                    // after a failure the next text message tries again.
                    if (pendingEntity.isNull()) {
                        messagesDataSource.insertMessage(entity)
                    } else if (pendingEntity != null) {
                        val result = messagesDataSource.replaceMessage(pendingEntity!!, entity)
                        if (result.isSuccess) {
                            pendingEntity = null
                        }
                    }
                    // chatUnreadCount is still null here when no notification was shown. Queue
                    // position and average response time are reset to 0.
                    if (localChatId != null) {
                        conversationsDao.updateConversation(
                            localChatId,
                            entity.time.serverTime,
                            unreadCount = chatUnreadCount,
                            lastMessage = message,
                            queuePosition = 0L,
                            averageResponseTime = 0L
                        )
                    }
                    // updateTimer also sends the "endchattimer" broadcast.
                    refreshChat(localChatId, updateTimer = true)
                }
            } catch (e: Throwable) {
                LiveChatUtil.log(e)
            }
            ConversationsNotifier.notifyConversationsChanged()
        } finally {
            mutex.unlock()
        }
    }

    /**
     * Makes the entity the conversation's last message, mapped with the repository's feedback
     * filter, records whether a bot sent it, and refreshes that chat.
     */
    private suspend fun updateAsLastMessage(entity: MessageEntity) {
        val chatId = entity.chatId
        val messageTime = entity.time.serverTime
        val message = application?.let {
            entity.toMessage(
                it,
                gson,
                feedBackFilter = messagesRepository.feedbackFilter
            )
        }
        conversationsDao.updateConversation(
            chatId,
            messageTime,
            isBotAttender = entity.isBot,
            lastMessage = message
        )
        refreshChat(entity.chatId, null, true)
    }

    /**
     * Each constant pairs a chat event with its string value.
     */
    internal enum class ChatEventType(val value: String) {
        AcceptTransfer("acctranschat"), AddSupportRepresentative("addsupportrep"), AcceptForward("acceptforward"),
        ForwardSupport("forwardsupport"), JoinSupport("joinsupport"), TransferChat("transchat"), ReOpen("reopen"), Missed("missed"),UpdateChatParticipant("updatechatparticipant")
    }

    /**
     * Does nothing when chatId is null. The unread count goes up by one (it stays null when chat
     * is null), the bot-attender flag is cleared, and the attender is set from the info message's
     * operation user with the name trimmed.
     */
    internal suspend fun handleAddSupportRepresentative(chatId: String?, chat: SalesIQChat?, message: Message) {
        chatId?.let { chatId ->
            var chatUnreadCount = chat?.unreadCount
            chatUnreadCount = chatUnreadCount?.plus(1)
            conversationsDao.updateConversation(
                chatId,
                message.serverTime,
                isBotAttender = false,
                unreadCount = chatUnreadCount,
                attenderName = message.infoMessage?.operationUser?.name?.trim()?.toString(),
                attenderId = message.infoMessage?.operationUser?.id,
                attenderImageKey = message.infoMessage?.operationUser?.imageFileKey
            )
        }
    }

    /**
     * Only the time and the unread count change, e.g. 3 becomes 4; attender fields are left as
     * they are.
     */
    internal suspend fun handleJoinSupport(chatId: String?, chat: SalesIQChat?, message: Message) {
        chatId?.let { chatId ->
            var chatUnreadCount = chat?.unreadCount
            chatUnreadCount = chatUnreadCount?.plus(1)
            conversationsDao.updateConversation(
                chatId,
                message.serverTime,
                unreadCount = chatUnreadCount
            )
        }
    }

    /**
     * Does nothing when chatId is null. The ChatMonitorJoin mode is compared by its value to the
     * info message mode.
     */
    internal suspend fun handleUpdateChatParticipant(chatId: String?, message: Message, chat: SalesIQChat?) {
        chatId?.let { chatId ->
            var chatUnreadCount = chat?.unreadCount
            val infoMessage =
                message.infoMessage
            // A monitor joining only bumps the unread count; other updates change the attender
            val result = if (infoMessage?.mode == Message.InfoMessage.Mode.ChatMonitorJoin.value) {
                chatUnreadCount = chatUnreadCount?.plus(1)
                conversationsDao.updateConversation(
                    chatId,
                    message.serverTime,
                    unreadCount = chatUnreadCount
                )
            } else {
                null
            }
            if (result == null) {
                conversationsDao.updateConversation(
                    chatId,
                    message.serverTime,
                    attenderName = message.infoMessage?.operationUser?.name?.trim()?.toString(),
                    attenderId = message.infoMessage?.operationUser?.id,
                    attenderImageKey = message.infoMessage?.operationUser?.imageFileKey
                )
            }
        }
    }

    /**
     * Does nothing when chatId is null. The queue position and average response time are taken
     * from the event data, with -1 as the default passed for a value that cannot be parsed; the
     * conversation time is updated afterwards.
     */
    internal suspend fun handleForwardSupport(
        chatId: String?,
        data: Hashtable<String, Any?>,
        message: Message
    ) {
        chatId?.let { chatId ->
            conversationsDao.updateQueuePosition(
                chatId,
                StringUtils.toLongOrDefault(data["current_position"].toString(), -1L),
                StringUtils.toLongOrDefault(data["average_response_time"].toString(), -1L)
            )
            conversationsDao.updateConversation(
                chatId,
                message.serverTime
            )
        }
    }

    /**
     * Updates the time first, then marks the conversation as missed.
     */
    internal suspend fun handleMissed(chatId: String?, message: Message) {
        chatId?.let { chatId ->
            conversationsDao.updateConversation(
                chatId,
                message.serverTime
            )
            conversationsDao.updateConversationStatus(chatId, ChatActivity.STATUS_MISSED)
        }
    }

    /**
     * Updates the conversation the same way as handleAddSupportRepresentative: unread plus one,
     * not a bot attender, attender taken from the operation user.
     */
    internal suspend fun handleTransferChat(chatId: String?, chat: SalesIQChat?, message: Message) {
        chatId?.let { chatId ->
            var chatUnreadCount = chat?.unreadCount
            chatUnreadCount = chatUnreadCount?.plus(1)
            conversationsDao.updateConversation(
                chatId,
                message.serverTime,
                isBotAttender = false,
                unreadCount = chatUnreadCount,
                attenderName = message.infoMessage?.operationUser?.name?.trim()?.toString(),
                attenderId = message.infoMessage?.operationUser?.id,
                attenderImageKey = message.infoMessage?.operationUser?.imageFileKey
            )
        }
    }

    /**
     * Does nothing at all when chat is null, not even the preference write. The conversation is
     * found by message.chatId.
     */
    internal suspend fun handleAcceptTransfer(chat: SalesIQChat?, message: Message, attender: String?) {
        chat?.let { chat ->
            FontProvider.getPreferences()?.edit()?.apply {
                putString("attenderemail", attender)
                apply()
            }
            // The arguments are positional: not a bot attender, unread count plus one (5 becomes
            // 6), trimmed attender name, attender email, id, image key, this message as the last
            // message, then queue position and response time reset to 0.
            conversationsDao.updateConversation(
                message.chatId,
                message.serverTime,
                false,
                chat.unreadCount + 1,
                message.infoMessage?.operationUser?.name?.trim()?.toString(),
                attender,
                message.infoMessage?.operationUser?.id,
                message.infoMessage?.operationUser?.imageFileKey,
                message,
                0L,
                0L
            )
        }
    }

    /**
     * Returns false when the sender is null or starts with "$", when the chat is the active one,
     * or when a notification was already shown for that chat and time. Otherwise it returns true
     * only if the message is not already stored (a null lookup result counts as not stored); with
     * checkChatAvail false the store check is skipped.
     */
    private suspend fun shouldShowNotification(entity: MessageEntity, chat: SalesIQChat, checkChatAvail: Boolean = true): Boolean {
        val sender = entity.sender
        val isSameChat = sender == null || sender.startsWith("$") || chat.chid == FontProvider.getActiveChatId() ||
                LiveChatUtil.isNotificationShown(
                    entity.chatId,
                    entity.time.serverTime
                )
        if (isSameChat) return false
        if (!checkChatAvail) return true
        return messagesDataSource.hasMessage(entity.chatId, entity.messageId)
            .data != true
    }

    /**
     * Sends a "refreshchat" broadcast with the chat id taken from chatid, or else from the entity.
     * The connected banner and the vibration are added only when isRefresh is set and the entity
     * has a display name.
     */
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
                    if (isRefresh && entity?.displayName.isNotNull()) {
                        VibrationUtils.vibrate(app, longArrayOf(0, 120, 1000, 0))
                        putExtra("show_connected_to_banner", true)
                        putExtra("attender_name", entity?.displayName)
                    }
                })
            }
            // A separate broadcast tells receivers to end the chat timer.
            if (updateTimer) {
                LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("receivelivechat").apply {
                    putExtra("message", "endchattimer")
                })
            }
        }
    }

    /** Takes bot messages that finished typing: each is stored as shown, and the conversation updated. */
    internal interface MessageHandler {
        suspend fun onMessagesUpdated(messages: List<MessageEntity>)

        fun onMessageReceived(message: MessageEntity)
    }

    /** The chat screen on display, told of each bot message that arrives. */
    interface ActiveChat {
        fun onNewActionMessageReceived(message: MessageEntity)
    }

    /**
     * Default handler: stores each finished bot message with isTyping cleared, and on receipt
     * launches processChatNotification with a typing-cleared copy.
     */
    internal var messageHandler: MessageHandler? = object : MessageHandler {
        override suspend fun onMessagesUpdated(messages: List<MessageEntity>) {
            messages.forEach { messagesDataSource.insertMessage(it.copy(isTyping = false)) }
        }

        override fun onMessageReceived(message: MessageEntity) {
            scope.launch { processChatNotification(message.chatId, message.copy(isTyping = false)) }
        }
    }

    var activeChat: ActiveChat? = null

    /**
     * After an event of a chat: the entity, if any, becomes the conversation's last message, the
     * chat screens refresh (restarting the waiting timer for a transfer) and the launcher's count
     * follows.
     */
    internal suspend fun processChatNotification(chatId: String?, entity: MessageEntity? = null, isInfo: Boolean = false, isTransferred: Boolean = false) {
        if (entity != null) {
            updateAsLastMessage(entity)
        }
        // Info events also send "endchattimer", because updateTimer follows isInfo.
        refreshChat(chatId, entity, updateTimer = isInfo, shouldShowWaitingTimer = isTransferred)
        ConversationsNotifier.notifyConversationsChanged()
    }
}
