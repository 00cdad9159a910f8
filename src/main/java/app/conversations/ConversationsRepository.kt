/*
 * Coordinates a visitor's conversations between the remote conversation API, the local
 * conversation and message stores, and the conversations table reached through the content
 * resolver. Starting a conversation sends the stored question message to the server. Under a
 * shared mutex it then copies the returned ids, status and queue data into local rows and the
 * in-memory chat, and fires a CHAT_OPEN event. Leaving a message records a missed chat in the same
 * way, and on the conversation-closed error code it restarts the conversation instead. Joining,
 * ending and starting first read the screen name and visitor ids from settings and fail early with
 * a message naming what is missing. While a start request is in flight, ChatHelper holds a
 * pending-conversation marker, which blocks a second start until it is cleared.
 */
package app.conversations

import android.app.Application
import android.content.ContentValues
import com.google.gson.Gson
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.common.data.remote.responses.toSalesIQResult
import com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource
import com.zoho.livechat.android.modules.conversations.data.remote.entities.ConversationResponse
import com.zoho.livechat.android.modules.conversations.domain.entities.LeaveMessageResponse
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.data.remote.responses.MessageResponse
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.DatabaseUtility
import com.zoho.livechat.android.provider.SalesIQContract
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.ChatHelper
import com.zoho.livechat.android.utils.LiveChatUtil
import caching.ContactCache
import codes.ErrorCodes
import json.GsonProvider
import preferences.SettingsStore
import domain.ConversationRepository
import errors.ConversationError
import extensions.isGreaterThan
import extensions.isNotNull
import extensions.isNull
import extensions.orZero
import extensions.toLongOrZero
import formatting.OperatorMessageFormatter
import app.messages.MessagesRepository
import infomessages.InfoMessages
import keys.SettingKeyFactory
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock
import logging.ErrorLogger
import mappers.toMessage
import local.MessagesLocalDataSource
import preferences.SettingKey
import remote.ConversationsApi
import result.SalesIQResult
import app.providers.MessagesRepositoryProvider
import app.sync.MutexProvider
import common.TimeUtils

class ConversationsRepository private constructor(private val application: Application) : ConversationRepository {

    /**
     * Each collaborator below is built through its provider on first use and then reused for the
     * life of this singleton.
     */
    private val conversationApi: ConversationsApi by lazy(DefaultHelperProvider)
    private val errorLogger: ErrorLogger by lazy(LocalCacheProvider)
    private val localConversations: ConversationsLocalDataSource by lazy(ConversationDaoProvider)
    private val settings: SettingsStore by lazy { SettingsStore.getInstance(application) }
    private val messages: MessagesLocalDataSource by lazy(FbRepositoryProvider)

    /**
     * Used for message deletion when conversations are removed.
     */
    private val chatHistory: MessagesRepository by lazy(MessagesRepositoryProvider)
    private val cache: ContactCache by lazy(SharedSettingsProvider)

    /**
     * A getter rather than a stored field, so each use asks GsonProvider again instead of keeping
     * one instance here.
     */
    private val gson: Gson
        get() = GsonProvider.getGson()

    // ==================================================================================
    // ConversationRepository Implementation
    // ==================================================================================

    /**
     * Retrieves the first question message stored for the given conversation.
     * Returns null if no question message is found.
     */
    suspend fun getQuestion(convId: String?, chatId: String? = null): Message? {
        // Suspends until the messages flow emits its first list, then converts only the first
        // question entity; an empty list gives null.
        return messages.getMessagesFlowByType(convId, chatId, Message.MessageType.Question).map {
            it.first().firstOrNull()?.toMessage(application, gson)
        }.data
    }

    override suspend fun updateConversationStatus(chatId: String?, chatStatus: Int?): SalesIQResult<Unit> {
        // Writes the status straight to the local conversation row; endConversation reuses it to
        // mark a chat closed.
        return localConversations.updateConversationStatus(chatId, status = chatStatus)
    }

    /** The visitor read the chat: its unread count goes to 0. */
    fun clearUnreadCount(chatId: String): SalesIQResult<Unit> = localConversations.clearUnreadCount(chatId)

    /** The visitor ends the chat in progress: on the server, then here, where it is closed. */
    suspend fun endConversation(chat: SalesIQChat): SalesIQResult<Unit> {
        // Both ids come from stored settings; without either, no request is sent and the local
        // chat keeps its status.
        val screenName = settings.getScreenName()
        val visitorWmsId = settings.getVisitorWmsId()
        if (screenName == null || visitorWmsId == null) {
            return SalesIQResult.failure(Throwable("No visitor to end the chat of"))
        }
        val result = conversationApi.endConversation(screenName, chat.visitorid, visitorWmsId).toSalesIQResult()
        // The local row is marked closed only after the server confirms; a failed call returns the
        // server result unchanged.
        return if (result.isSuccess) updateConversationStatus(chat.chid, ChatActivity.STATUS_CLOSED) else result
    }

    /**
     * Initiates a new conversation for a user.
     */
    override suspend fun startConversation(
        convId: String?, question: String?, isTriggerMessage: Boolean,
        showOnBanner: Boolean, deptId: String?, visitorId: String?,
        referrer: String?
    ): SalesIQResult<Unit> =
        startConversationInternal(convId, question, isTriggerMessage, showOnBanner, deptId, visitorId, referrer)
            .map { Unit }


    /**
     * Leave Message Handler.
     */
    override suspend fun leaveAsMissedConversation(
        chatId: String?, convId: String?, question: String?, dept: String?, referrer: String?
    ): SalesIQResult<LeaveMessageResponse> {
        // These ids are checked together with the question message id below, and if any is missing
        // the call ends before any request.
        val screenName = settings.getScreenName()
        val visitorWmsId = settings.getVisitorWmsId()
        // A reopen question takes precedence over the original question
        val questionEntity = messages.getMessagesFlowByType(convId, chatId, Message.MessageType.ReopenQuestion).data
            ?.first()?.firstOrNull()
            ?: messages.getMessagesFlowByType(convId, chatId, Message.MessageType.Question).data?.first()?.firstOrNull()
        // isNullOrEmpty treats a missing entity and an empty id alike. The pending marker is
        // cleared here so that startConversationInternal's guard does not reject the next start.
        if (screenName == null || visitorWmsId == null || questionEntity?.messageId.isNullOrEmpty()) {
            ChatHelper.clearPendingConversation()
            return SalesIQResult.failure(
                Throwable(
                    "The following variable(s) must not be null for /leavemessage: " + formatMissingFields(
                        listOf(
                            screenName to "screenName",
                            visitorWmsId to "visitorWmsId",
                            questionEntity?.messageId to "messageId"
                        )
                    )
                )
            )
        }
        // The guard above has already returned for a null or empty message id, which is what lets
        // the !! pass. Custom info is sent as JSON even when empty, unlike in
        // startConversationInternal.
        val response = conversationApi.leaveMessage(
            screenName,
            questionEntity?.messageId!!,
            visitorWmsId,
            settings.getVisitorName(),
            settings.getVisitorEmail(),
            settings.getVisitorPhone(),
            settings.getLanguage(),
            settings.getTimeZone(),
            referrer,
            gson.toJson(cache.getCustomInfo()),
            dept,
            question,
            convId
        )
        // Without response data, newChatId keeps the caller's chatId, and isReopened only turns
        // true through the restart below.
        var isReopened = false
        var newChatId = chatId
        if (response.isSuccess) {
            val data = response.data
            if (data != null) {
                handleLeaveMessage(data)
                newChatId = data.chatId
            }
            ChatHelper.clearPendingConversation()
        }
        // When the failure carries no error, an error built with -1 is read instead, so a code can
        // still be compared.
        if (!response.isSuccess) {
            val errorCode = (response.error ?: SalesIQResponse.Error(
                errorResponse = SalesIQResponse.Error.ErrorResponse(
                    SalesIQResponse.Error.ErrorResponse.Error(-1, "Error is null")
                )
            )).code
            // For this error code the conversation is started again as a new one
            if (errorCode != null && errorCode == ErrorCodes().getConversationClosedCode()) {
                // The conversation's rows get the chat id temp_chid, so the chat can be fetched by
                // that id and restarted from it.
                val contentResolver = application.contentResolver
                if (contentResolver != null) {
                    val values = ContentValues()
                    values.put("CHATID", "temp_chid")
                    contentResolver.update(
                        SalesIQContract.Conversations.CONTENT_URI,
                        values,
                        "CONVID=?",
                        arrayOf(convId)
                    )
                }
                // If no row was renamed, no chat is found and the original failure is what gets
                // returned.
                val chat = LiveChatUtil.getChat("temp_chid")
                if (chat != null) {
                    // The old chat's attenderEmail and attenderid go in as the department and
                    // visitor id arguments, with the trigger and banner flags off.
                    val result = startConversationInternal(
                        convId, question, false, false, chat.attenderEmail, chat.attenderid, referrer
                    )
                    if (result.isSuccess) {
                        result.data?.let { newChatId = it }
                        isReopened = true
                    }
                }
            }
            ChatHelper.clearPendingConversation()
        }
        // Example: the server rejects with the closed code and the restart returns chat id c2,
        // giving LeaveMessageResponse(c2, true, false) wrapped as success; without a successful
        // restart the call fails with the server's cause.
        val leaveMessageResponse = LeaveMessageResponse(newChatId, isReopened, response.isSuccess)
        return if (!isReopened && !response.isSuccess) {
            SalesIQResult.failure(response.error?.cause ?: Throwable("Leave message failed and cause is null"))
        } else {
            SalesIQResult.success(leaveMessageResponse)
        }
    }

    /**
     * Retrieves the stored time for the given chat.
     */
    override fun getTime(chatId: String): SalesIQResult<Long> = localConversations.getTime(chatId)

    /**
     * Joins the given conversation unless it has already been joined.
     */
    override suspend fun joinConversation(chatId: String?, convId: String?): SalesIQResult<Unit> {
        // All three ids are needed, and a convId already in the joined cache stops the call before
        // any request.
        val screenName = settings.getScreenName()
        val visitorId = settings.getVisitorWmsId()
        val sessionId = settings.getSessionId()
        val conversationAlreadyJoined = cache.getJoinedConversations().contains(convId)
        if (screenName == null || visitorId == null || sessionId == null || conversationAlreadyJoined) {
            // An already joined conversation wins over missing fields: it returns its own message
            // and reports nothing.
            if (!conversationAlreadyJoined) {
                val msg = formatMissingFields(
                    listOf(
                        screenName to "screenName",
                        visitorId to "visitorWmsId",
                        sessionId to "sessionId"
                    )
                )
                // reportError only logs when a screen name is stored, so this reaches the logger
                // only when other fields are the missing ones.
                reportError(ConversationError.MissingJoinFieldsError(msg))
                return SalesIQResult.failure(Throwable("The following variable(s) must not be null for /join: $msg"))
            } else {
                return SalesIQResult.failure(Throwable("Conversation already joined (ID: $convId)"))
            }
        }
        val apiResult = conversationApi.join(
            screenName = screenName,
            convId = convId,
            sessionId = sessionId,
            visitorWmsId = visitorId
        )
        // The convId is remembered only on success, so a failed join can be retried;
        // clearJoinedConversations empties this set.
        if (apiResult.isSuccess) {
            cache.getJoinedConversations().add(convId)
        }
        if (!apiResult.isSuccess) {
            val errorCode = (apiResult.error ?: SalesIQResponse.Error(
                errorResponse = SalesIQResponse.Error.ErrorResponse(
                    SalesIQResponse.Error.ErrorResponse.Error(-1, "Error is null")
                )
            )).code
            // The server's error code is stored on the local conversation row, so it outlives this
            // call.
            if (errorCode != null) {
                localConversations.updateErrorCode(convId, errorCode)
            }
        }
        return apiResult.toSalesIQResult()
    }

    /**
     * Clears the joined conversations cache.
     */
    override fun clearJoinedConversations(): SalesIQResult<Unit> {
        // Afterwards, joinConversation sends a request again for every conversation.
        cache.getJoinedConversations().clear()
        return SalesIQResult.success(Unit)
    }

    /**
     * Deletes the open conversations whose chat id is not in [conversationIds].
     * With an empty list, conversations are deleted by status instead.
     */
    override suspend fun clearConversationsExcept(conversationIds: List<String>): SalesIQResult<Boolean> {
        // Holds the chat and visitor id pairs of conversations in statuses 2, 4 and 3, to be
        // checked against the kept ids.
        val pairs = ArrayList<Pair<String?, String?>>()
        var deleted = false
        if (conversationIds.isEmpty()) {
            // Deletes rows whose status is none of 1, 6, 5 and 7, together with their messages;
            // see deleteConversations.
            deleted = deleteConversations(statuses = arrayOf(1, 6, 5, 7)) > 0
            return SalesIQResult.success(deleted)
        }
        queryChatIds(
            "SELECT CHATID, VISITORID FROM SIQ_CONVERSATIONS WHERE (STATUS = '2' OR STATUS = '4' OR STATUS = '3')",
            pairs
        )
        // Example: rows c1, c2 and c3 with conversationIds [c2] leave c1 and c3 to delete. A row
        // with a null chat id never matches, so it is deleted by its visitor id.
        pairs.removeAll { it.first in conversationIds }
        // deleteConversations sits to the left of ||, so it runs for every pair; with deleted
        // first, short-circuiting would skip every deletion after the first success.
        pairs.forEach {
            // deleted stays true once any deletion removed a row.
            deleted = deleteConversations(chatId = it.first, visitorId = it.second) > 0 || deleted
        }
        return SalesIQResult.success(deleted)
    }

    /**
     * Returns the text of the given info message type.
     */
    override fun getMessageText(chatId: String, type: InfoMessages.MessageKind): SalesIQResult<String> =
        SalesIQResult.success(
            when (type) {
                InfoMessages.MessageKind.WaitingMessage -> {
                    // A non-empty stored message is used. One containing % goes through
                    // OperatorMessageFormatter with the chat id, and any other is returned as
                    // stored. A null or empty message falls back to the operatorWaitingResponse
                    // string resource.
                    val waitingMessage = settings.getWaitingMessage()
                    (if (waitingMessage.isNullOrEmpty()) null else {
                        if (waitingMessage.contains("%")) OperatorMessageFormatter.format(
                            chatId,
                            waitingMessage
                        ) else waitingMessage
                    })
                        ?: application.getString(R.string.operatorWaitingResponse)
                }
            }
        )

    override fun updateLastSeen(chatId: String, messageTime: Long): SalesIQResult<Unit> =
        localConversations.updateLastSeen(chatId, messageTime)

    /**
     * Stores the visitor's value for the chat form's field in the conversation.
     */
    override fun updateFormField(chatId: String): SalesIQResult<Unit> {
        // The key comes from the current chat form, and a missing form, chat form or visitor field
        // each end in the same Form is null failure.
        val form = ChatHelper.getForm()
        val chatForm = form?.getChatForm()
        val formKey = chatForm?.getVisitorField()?.getKey()
        if (formKey != null) {
            // The stored value may be null, for an anonymous name or for any key other than name,
            // email or phone.
            localConversations.updateFormField(application.contentResolver, chatId, resolveVisitorField(formKey))
            return SalesIQResult.success()
        }
        return SalesIQResult.failure(Throwable("Form is null"))
    }

    // ==================================================================================
    // HELPERS & UTILITIES
    // ==================================================================================

    private suspend fun onNewChatSuccess(
        appResponse: ConversationResponse?, convId: String?,
        isTriggerConv: Boolean
    ) {
        // A null response leaves all local data untouched.
        appResponse ?: return
        // Runs under the same shared mutex as handleLeaveMessage, so their chat lookups and writes
        // do not interleave.
        MutexProvider.SyncLockProvider.get().withLock {
            val newChat = LiveChatUtil.getChatFromConvID(convId)

            // A chat still under the trigger_temp_chid id has its trigger messages removed before
            // the server ids are written.
            if (newChat?.chid == "trigger_temp_chid") {
                messages.clearTriggerMessages()
            }

            // These message updates run even when no local chat exists, because the null check on
            // newChat comes only after them.
            messages.updateConversation(
                null,
                convId,
                appResponse.id,
                appResponse.chatId,
                appResponse.wmsChatId
            )

            messages.updateMessageStatus(
                appResponse.id,
                Message.MessageType.Question, Message.Status.Sent
            )

            val values = ContentValues()
            // Without a local chat there is no row to update and nothing to announce.
            newChat ?: return
            appResponse.department?.id?.let { values.put("DEPTID", it) }
            appResponse.referenceId?.let { values.put("VISITID", it) }
            // The server's chat id, ids and status replace the stored ones only when its start
            // time is later than the stored time for that chat id. Example: startTime 1700 against
            // a stored 1500 writes them, while against 1800 only the fallback is logged.
            if (appResponse.chatId != null &&
                appResponse.startTime.orZero() > localConversations.getTime(appResponse.chatId).data.toLongOrZero()
            ) {
                values.put("CHATID", appResponse.chatId)
                values.put("RCHATID", appResponse.wmsChatId)
                values.put("VISITORID", appResponse.id)
                values.put("STATUS", if (isTriggerConv) 5 else 1)
            } else {
                LiveChatUtil.log("NewConversationFallback")
            }
            // The waiting timer starts only when the response has no queue type and an embed
            // waiting time above zero is set.
            if (appResponse.queueType.isNull() && LiveChatUtil.getEmbedWaitingTime() > 0L) {
                values.put("WAITING_TIMER_START_TIME", TimeUtils.getCurrentTime())
            }
            // All collected values are written to each row with this convId.
            application.contentResolver?.update(
                SalesIQContract.Conversations.CONTENT_URI,
                values,
                "CONVID=?",
                arrayOf(convId)
            )
            if (appResponse.queueType != null) {
                val module = appResponse.module
                // Queue position is kept only for a chat queue, matched ignoring case on module or
                // queue type, and only when a chat id exists to key it.
                if ((module != null && module.equals("chat_queue", true) ||
                            appResponse.queueType.equals("chat", true)) && appResponse.chatId != null
                ) {
                    localConversations.updateQueuePosition(
                        appResponse.chatId,
                        appResponse.currentPosition,
                        appResponse.averageResponseTime
                    )
                }
            }

            // For a chat not in status 2, the ids and question status are written again, and the
            // in-memory chat takes the new chat id that the CHAT_OPEN event carries.
            if (newChat.status != 2) {
                messages.updateConversation(
                    null,
                    convId,
                    appResponse.id,
                    appResponse.chatId,
                    appResponse.wmsChatId
                )
                newChat.chid = appResponse.chatId
                messages.updateMessageStatus(
                    appResponse.id,
                    Message.MessageType.Question, Message.Status.Sent
                )
            }

            // With multiple chats disabled, an existing trigger chat is deleted once a real chat
            // opens.
            if (LiveChatUtil.isMultipleChatsDisabled() && LiveChatUtil.isTriggerChatAvailable()) {
                LiveChatUtil.deleteTriggerChat()
            }

            val chatId = appResponse.chatId
            // The stored last message of the new chat id is preferred; the chat's current last
            // message stays when none is found or the chat id is null.
            val lastMessage = (if (chatId != null) {
                messages.getLastMessage(chatId).data?.toMessage(application, gson)
            } else null) ?: newChat.lastMessage
            newChat.lastMessage = lastMessage

            LiveChatUtil.triggerChatListener("CHAT_OPEN", newChat)
        }
    }

    /**
     * Internal logic for starting a conversation.
     */
    private suspend fun startConversationInternal(
        convId: String?,
        question: String?,
        isTriggerMessage: Boolean,
        showOnBanner: Boolean,
        deptId: String?,
        visitorId: String?,
        referrer: String?
    ): SalesIQResult<String> {
        TimeUtils.sync()
        val screenName = settings.getScreenName()
        val visitorWmsId = settings.getVisitorWmsId()
        val appId = settings.getAppId()
        // The question is looked up by convId alone, with chatId left at its default of null.
        val questionMessage = getQuestion(convId)
        // A start already pending, any missing id, or a question without text or id ends the call,
        // and the pending marker is cleared on this path as well.
        if (ChatHelper.getPendingConversation() != null || screenName == null || visitorWmsId == null ||
            appId == null || questionMessage?.message == null || questionMessage.id.isEmpty()
        ) {
            // Example: a null screenName with everything else present gives a message ending in
            // screenName.; a pending start with every field present lists nothing, so the message
            // ends in a lone period.
            val errorMessage = "The following variable(s) must not be null for open conversation: " +
                    formatMissingFields(
                        listOf(
                            screenName to "screenName",
                            visitorWmsId to "visitorWmsId",
                            questionMessage to "question",
                            appId to "appId"
                        )
                    )
            ChatHelper.clearPendingConversation()
            reportError(ConversationError.MissingOpenConversationFieldsError(errorMessage))
            return SalesIQResult.failure(Throwable(errorMessage))
        }
        // Marks this convId as in flight, so a second start fails the guard above until the marker
        // is cleared at the end.
        ChatHelper.setPendingConversation(convId)
        // Logging stays on unless the setting turns it off, including when reading the setting
        // yields no value.
        val loggerEnabled = settings.getBooleanSetting(
            SettingKeyFactory.create(SettingKey.IsLoggerEnabled),
            true
        ).data ?: true
        // The visitor id falls back to the cached attender id when empty. The department is sent
        // only for trigger messages, and custom info is sent as JSON only when non-empty.
        val startConvApiResult = conversationApi.startConversation(
            screenName,
            appId,
            visitorWmsId,
            questionMessage.message,
            convId,
            questionMessage.id,
            question,
            loggerEnabled,
            isTriggerMessage,
            showOnBanner,
            settings.getSessionId(),
            settings.getLanguage(),
            settings.getTimeZone(),
            settings.getVisitorName(),
            settings.getVisitorEmail(),
            settings.getVisitorPhone(),
            if (!visitorId.isNullOrEmpty()) visitorId else cache.getAttenderId(),
            if (isTriggerMessage) deptId else null,
            settings.getPageTitle(),
            settings.getPageUrl(),
            referrer,
            if (cache.getCustomInfo().isNotEmpty()) gson.toJson(cache.getCustomInfo()) else null,
            cache.getChatConfig()
        )
        if (startConvApiResult.isSuccess) {
            val data = startConvApiResult.data
            // Exceptions thrown while saving the response are caught and reported as
            // OpenConversationError rather than failing the start; a null response or a null chat
            // id is reported as its own error.
            val reportResult = runCatching {
                onNewChatSuccess(data, convId, isTriggerMessage)
                when {
                    data == null -> ConversationError.NullResponseError(
                        "The response of open conversation is null screen name: $screenName acknowledgement key: $convId"
                    )

                    data.chatId == null -> ConversationError.NullChatIdError(
                        "The chat Id from response of open conversation is null screen name: $screenName acknowledgement key: $convId"
                    )

                    else -> null
                }
            }
            reportResult.exceptionOrNull()?.let {
                reportError(ConversationError.OpenConversationError(it.message))
            }
            reportResult.getOrNull()?.let { reportError(it) }
        }
        if (!startConvApiResult.isSuccess) {
            startConvApiResult.error ?: SalesIQResponse.Error(
                errorResponse = SalesIQResponse.Error.ErrorResponse(
                    SalesIQResponse.Error.ErrorResponse.Error(-1, "Error is null")
                )
            )
            // On a failed request, the question messages of this convId are marked as failed.
            messages.updateMessageStatusByConvId(convId, Message.MessageType.Question, Message.Status.Failure)
        }
        // The caller gets the new chat id as the result data instead of the whole response.
        val response = startConvApiResult.copy(data = startConvApiResult.data?.chatId).toSalesIQResult()
        // Runs after both outcomes, freeing the pending marker for the next start.
        ChatHelper.clearPendingConversation()
        return response
    }

    private suspend fun handleLeaveMessage(appResponse: ConversationResponse?) {
        appResponse ?: return
        // Holds the same mutex as onNewChatSuccess; an acknowledgement key that matches no local
        // chat changes nothing.
        MutexProvider.SyncLockProvider.get().withLock {
            val newChat = LiveChatUtil.getChatFromConvID(appResponse.acknowledgementKey) ?: return
            // Placed after the conversation's existing messages
            val msgTime = TimeUtils.getCurrentTime() + 700
            val chatId = appResponse.chatId
            if (chatId != null) {
                // The missed-chat notice is an info message with action MISSED_CHAT, stored as
                // sent, and is only added when the response has a chat id.
                val messageEntity = MessageEntity(
                    appResponse.acknowledgementKey,
                    appResponse.id,
                    chatId,
                    null,
                    null,
                    Message.MessageType.InfoMessage.stringValue,
                    Message.Status.Sent.ordinal,
                    msgTime.toString(),
                    msgTime.toString(),
                    gson.toJson(MessageResponse.Message(null, action = "MISSED_CHAT")),
                    null,
                    null,
                    null,
                    null,
                    null,
                    false,
                    null,
                    null,
                    null,
                    MessageEntity.Time(msgTime, msgTime, -1L)
                )
                messages.insertMessage(messageEntity, true)
            }

            messages.updateConversation(
                null, appResponse.acknowledgementKey, appResponse.id, appResponse.chatId, appResponse.wmsChatId
            )
            // Rows are matched by the chat's old chid, so this update must run before newChat.chid
            // is reassigned below.
            val v = ContentValues()
            v.put("CHATID", appResponse.chatId)
            v.put("RCHATID", appResponse.wmsChatId)
            application.contentResolver?.update(
                SalesIQContract.Conversations.CONTENT_URI,
                v,
                "CHATID=?",
                arrayOf(newChat.chid)
            )

            // The in-memory chat becomes a missed chat under the server's ids and is then written
            // back through DatabaseUtility.syncConversation.
            appResponse.referenceId?.let { newChat.visitid = it }
            newChat.visitorid = appResponse.id
            newChat.status = ChatActivity.STATUS_MISSED
            newChat.chid = appResponse.chatId
            DatabaseUtility.syncConversation(newChat)
            messages.updateMessageStatus(appResponse.id, Message.MessageType.Question, Message.Status.Sent)
        }
    }

    private suspend fun reportError(error: ConversationError) {
        // Errors are logged under the stored screen name and are dropped when none is stored.
        if (settings.getScreenName().isNotNull()) {
            errorLogger.logError(settings.getScreenName()!!, error)
        }
    }

    /**
     * Keeps the names whose values are null or print as empty, joins them with commas and adds a
     * period. Example: (null, screenName), (v1, visitorWmsId), ('', messageId) gives screenName,
     * messageId.; nothing missing gives a lone period.
     */
    private fun formatMissingFields(missingMessages: List<Pair<Any?, String>>): String =
        missingMessages.filter { it.first.isNull() || it.first.toString().isEmpty() }
            .joinToString(", ") { it.second }.plus(".")

    /**
     * Adds the CHATID and VISITORID of every row returned by [query] to [list].
     */
    private fun queryChatIds(query: String, list: ArrayList<Pair<String?, String?>>) {
        // moveToFirst runs before the count check, and rows are read until moveToNext reports no
        // more, so an empty result adds nothing. A missing CHATID or VISITORID column makes
        // getColumnIndexOrThrow throw.
        val cursor = DatabaseUtility.executeRawQuery(query)
        cursor.moveToFirst()
        if (cursor.count.isGreaterThan(0)) {
            while (true) {
                list.add(
                    Pair(
                        cursor.getString(cursor.getColumnIndexOrThrow("CHATID")),
                        cursor.getString(cursor.getColumnIndexOrThrow("VISITORID"))
                    )
                )
                if (!cursor.moveToNext()) {
                    break
                }
            }
        }
        cursor.close()
    }

    /**
     * Deletes the conversations matching the given ids or statuses and, if [withMessages] is set,
     * their messages too.
     */
    private suspend fun deleteConversations(
        chatId: String? = null,
        visitorId: String? = null,
        withMessages: Boolean = true,
        statuses: Array<Int> = arrayOf(),
    ): Int {

        // Pairs are read before the delete, because the rows are gone afterwards and their
        // messages still have to be deleted.
        val pairs = ArrayList<Pair<String?, String?>>()

        val notEnded = "SELECT CHATID, VISITORID FROM SIQ_CONVERSATIONS WHERE " +
                "(STATUS != '1' AND STATUS != '5' AND STATUS != '6' AND STATUS != '7')"
        // Only a delete with messages and without ids gathers the pairs, taking every conversation
        // whose status is none of 1, 5, 6 and 7.
        if (withMessages && chatId.isNull() && visitorId.isNull())
            queryChatIds(notEnded, pairs)
        val contentResolver = application.contentResolver
        // Each status adds a STATUS != ? clause joined with AND, and the ids add an OR clause.
        // Example: statuses 1, 6, 5, 7 give four clauses with those args; chatId c1 with visitorId
        // v1 gives (CHATID =? OR VISITORID =? ) with args c1, v1.
        val selection = StringBuilder()
            .append(if (statuses.isEmpty()) "" else "(" + statuses.joinToString(" AND ") { "STATUS != ?" } + ")")
            .append(
                when {
                    chatId.isNotNull() && visitorId.isNotNull() -> "(CHATID =? OR VISITORID =? )"
                    chatId.isNotNull() -> "(CHATID =?)"
                    visitorId.isNotNull() -> "(VISITORID =?)"
                    else -> ""
                }
            ).toString()
        val selectionArgs = if (statuses.isNotEmpty() && chatId.isNull() && visitorId.isNull()) {
            statuses.map { it.toString() }.toTypedArray()
        } else if (chatId == null || visitorId == null || statuses.isEmpty()) {
            when {
                chatId != null && visitorId != null -> arrayOf(chatId, visitorId)
                chatId != null -> arrayOf(chatId)
                visitorId != null -> arrayOf(visitorId)
                else -> null
            }
        } else {
            (statuses.map { it.toString() } + chatId + visitorId).toTypedArray()
        }
        val count = contentResolver.delete(SalesIQContract.Conversations.CONTENT_URI, selection, selectionArgs)
        // Without withMessages, only the count of deleted rows is returned.
        if (!withMessages) return count
        // With ids, messages are removed only when a chat id is given, and the visitor id is
        // passed along with it.
        if (chatId.isNotNull() || visitorId.isNotNull()) {
            if (chatId != null) {
                chatHistory.deleteMessages(chatId, visitorId)
            }
            return count
        }
        // Otherwise, messages are deleted for each pair gathered before the delete that has a chat
        // id.
        pairs.forEach { pair ->
            pair.first?.let { pairChatId ->
                chatHistory.deleteMessages(pairChatId, pair.second)
            }
        }
        return count
    }

    /**
     * Resolves the visitor field value (name, email, phone) from settings,
     * handling anonymous visitor checks.
     */
    private fun resolveVisitorField(formKey: String): String? {
        // Keys are matched ignoring case, and a name that isAnnonVisitorbyName flags is returned
        // as null.
        return when {
            formKey.equals("visitor_name", true) -> {
                val name = settings.getVisitorName()
                if (LiveChatUtil.isAnnonVisitorbyName(name)) null else name
            }

            formKey.equals("visitor_email", true) -> settings.getVisitorEmail()
            formKey.equals("visitor_phone", true) -> settings.getVisitorPhone()
            else -> null
        }
    }

    companion object {
        /**
         * Volatile makes an instance set inside the lock visible to threads reading outside it.
         */
        @Volatile
        private var INSTANCE: ConversationsRepository? = null
        private val lock = Any()

        /**
         * Retrieves the singleton instance of ConversationsRepository.
         *
         * @param application The application.
         * @return The singleton instance.
         */
        fun getInstance(application: Application): ConversationsRepository {
            // The second null check inside the lock keeps two threads from each building an
            // instance. The application from the first call is kept, and later arguments are
            // ignored.
            return INSTANCE ?: synchronized(lock) {
                INSTANCE ?: ConversationsRepository(application).also { INSTANCE = it }
            }
        }
    }
}
