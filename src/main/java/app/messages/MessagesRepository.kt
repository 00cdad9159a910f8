/*
 * Keeps chat messages in a local store and in step with the server, and hands them to callers as
 * domain Message objects. Reads go through the local data source and are mapped with the shared
 * gson and feedbackFilter. Sends first write an outgoing row, then call the remote source, then
 * set the row to Sent or Failure. Syncs fetch from the remote source, insert the results and may
 * trim or refetch the chat. Upload progress is kept only in memory, in progressFlow, a map from
 * chat id to progress entries that is replaced as a whole on each change.
 */
package app.messages

import android.app.Application
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.common.data.remote.responses.toSalesIQResult
import com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.data.remote.responses.MessageResponse
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.UploadManager
import common.TimeUtils
import domain.MessagesRepositoryApi
import errors.ApiError
import extensions.isGreaterThan
import extensions.isNotNull
import extensions.isNull
import extensions.orFalse
import extensions.orZero
import extensions.toLongOrZero
import java.io.File
import json.GsonProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlin.coroutines.coroutineContext
import local.MessagesLocalDataSource
import app.sync.MutexProvider
import logging.ErrorLogger
import mappers.toEntities
import mappers.toMessage
import mappers.toMessageEntities
import mappers.toMessageEntity
import mappers.toMessages
import preferences.SettingsStore
import remote.MessagesRemoteDataSource
import result.SalesIQResult
import salesiq.result.ResultWrapper
import parsing.GsonHelper
import keys.SettingKeyFactory
import preferences.SettingKey
import uploads.UploadFileType

/**
 * The constructor is private, so instances come only from Factory.getInstance; the application is
 * kept for the mappers and the settings store.
 */
class MessagesRepository private constructor(private val application: Application) : MessagesRepositoryApi {

    companion object Factory {
        /**
         * Volatile lets the unlocked first read in getInstance see an instance that another thread
         * has fully published.
         */
        @Volatile
        private var instance: MessagesRepository? = null
        private var lock = Any()

        /**
         * Double-checked creation: the fast path reads instance without locking, and the second
         * check inside synchronized stops two racing threads from each building one. Once an
         * instance exists, the application passed by later calls is ignored.
         */
        fun getInstance(application: Application): MessagesRepository = instance ?: synchronized(lock) {
            instance ?: MessagesRepository(application).also { instance = it }
        }
    }

    /**
     * Maps chat id to the progress entries of its messages. updateDataTransferProgress always
     * assigns a fresh map instead of mutating this one, so collectors get a new value on each
     * change.
     */
    private val progressFlow by lazy { MutableStateFlow(HashMap<String, List<MessageProgress>>()) }
    /**
     * Collaborators are built lazily on first access and then reused for the life of the
     * singleton.
     */
    private val dataSource by lazy { MessagesLocalDataSource() }
    private val remoteSource by lazy { MessagesRemoteDataSource() }
    private val conversationDao by lazy { ConversationsLocalDataSource() }
    private val errorLogger by lazy { ErrorLogger() }
    private val appSetting by lazy { SettingsStore.getInstance(application) }

    /**
     * Read from MutexProvider on every access rather than stored; progress updates are launched in
     * it.
     */
    private val scope: CoroutineScope
        get() = MutexProvider.getCoroutineScope()

    private val gson: Gson
        get() = GsonProvider.getGson()

    /**
     * Returns true when a chat's feedback card has expired. The chat must have an end time above
     * 0, and the current time must be past end time plus the validity duration. Example: a stored
     * value of 1440 gives 1440*60*1000 = 86,400,000 ms. The fallback of 86400 goes through the
     * same multiplication, giving 5,184,000,000 ms.
     */
    val feedbackFilter: (Boolean, String) -> Boolean = { isSkip, chatId ->
        LiveChatUtil.log("FeedbackTest")
        val feedbackDurationFromSysProp =
            System.getProperty("feedback_cards_deletion_expiry_duration", null)
        // The system property is taken as milliseconds, the stored setting as minutes
        val feedbackDeletionDurationInMillis =
            feedbackDurationFromSysProp?.toLongOrNull()
                ?: (
                    (
                        appSetting.getSetting(
                            SettingKeyFactory.create(
                                SettingKey.FeedbackValidityDuration,
                            ),
                            86400L,
                        ).data
                            ?: 86400L
                        ) * 60 * 1000
                    )
        val currentTime = TimeUtils.getCurrentTime()
        val keepFeedbackAfterSkip = isSkip &&
            appSetting.getBooleanSetting(
                SettingKeyFactory.create(
                    SettingKey.ShowFeedbackAfterSkip,
                ),
            ).data == true
        if (keepFeedbackAfterSkip) {
            // A skipped card is kept, whatever its age, when the ShowFeedbackAfterSkip setting is
            // on.
            false
        } else {
            // An unknown chat yields null here, which orFalse turns into false, so the card is
            // kept.
            val chat = conversationDao.getChat(chatId)
            val result = chat?.let {
                // Example: end time 1,000,000 with a duration of 86,400,000 expires once the
                // current time passes 87,400,000. An end time of 0 never expires.
                it.chatEndTime.isGreaterThan(0) && currentTime > it.chatEndTime + feedbackDeletionDurationInMillis
            }
            result.orFalse()
        }
    }

    /**
     * Each emission of stored entities is mapped to Messages, with feedbackFilter handed to the
     * mapper.
     */
    fun getMessages(chatId: String): Flow<List<Message>> =
        dataSource.getMessages(chatId).map { it.toMessages(application, gson, feedBackFilter = feedbackFilter) }

    /**
     * Same mapping as getMessages, over the data source's getMessagesAfter flow for the given row
     * id.
     */
    fun getMessages(chatId: String, afterRowId: Long): Flow<List<Message>> =
        dataSource.getMessagesAfter(chatId, afterRowId).map { it.toMessages(application, gson, feedBackFilter = feedbackFilter) }

    fun getLastMessages(chatId: String): Flow<List<Message>> =
        dataSource.getLastMessages(chatId).map { it.toMessages(application, gson, feedBackFilter = feedbackFilter) }

    // Progress entries of one message; an unknown message yields an empty list
    fun getMessageDataTransferProgress(messageId: String): Flow<List<MessageProgress>> =
        progressFlow.map { chats -> chats.values.flatten().filter { it.messageId == messageId } }

    /**
     * Joins only the second element of each pair, with joinToString's default ", " separator; the
     * first elements are ignored.
     */
    private fun joinValues(pairs: List<Pair<Any, String>>): String = pairs.joinToString { it.second }

    /**
     * Each entity is changed before it is inserted. It takes the clientTime of the chat's current
     * last stored message, and its read flag is set from isDelayed. The last-message lookup runs
     * again for every entity, after the previous one has been inserted. Insert results are not
     * checked, so the method always returns success.
     */
    override suspend fun addMessages(messages: List<Message>, isDelayed: Boolean?): SalesIQResult<Unit> {
        messages.toMessageEntities(gson).forEach {
            var localModifiedMessage = it
            val messageEntity = dataSource.getLastMessage(it.chatId).data
            // A clientTime of -1 counts as absent, so the entity keeps its own time.
            val clientTimeFromDb = messageEntity?.time?.clientTime?.let { time ->
                if (time != -1L) {
                    time
                } else {
                    null
                }
            }
            if (clientTimeFromDb != null) {
                localModifiedMessage = localModifiedMessage.copy(
                    time = localModifiedMessage.time.copy(clientTime = clientTimeFromDb),
                )
            }
            // Null leaves isRead as mapped. True stores the message as unread and false as read.
            if (isDelayed != null) {
                localModifiedMessage = localModifiedMessage.copy(isRead = !isDelayed)
            }
            dataSource.insertMessage(localModifiedMessage, true)
        }
        return SalesIQResult.success(Unit)
    }

    /**
     * The message's local file, if extras name one, is deleted before the row. The row delete runs
     * even when the message is not found or the file delete fails.
     */
    override suspend fun deleteMessage(chatId: String, messageId: String): SalesIQResult<Unit> {
        val messageEntity = dataSource.findMessage(null, chatId, null, messageId = messageId).data
        if (messageEntity != null) {
            val message = messageEntity.toMessage(
                application, gson,
                feedBackFilter = feedbackFilter,
            )
            message.extras?.localFilePath?.let {
                File(it).delete()
            }
        }
        return dataSource.deleteMessage(chatId, messageId)
    }

    /**
     * Handles media messages of the chat that match searchString. Each one whose extras report a
     * local file size above 0 has its file deleted. The collected ids are then passed to the data
     * source.
     */
    override suspend fun deleteMessages(chatId: String, searchString: String?): SalesIQResult<Unit> {
        val ids = mutableListOf<String>()
        val mediaTypes = listOf(
            Message.MessageType.Video,
            Message.MessageType.Audio,
            Message.MessageType.File,
            Message.MessageType.Image,
        )
        val matchingMessages = dataSource.getMessagesOfTypes(chatId, searchString, mediaTypes).toMessages(
            application, gson, feedBackFilter = feedbackFilter,
        ).filter {
            // Messages without extras or with a size of 0 are left out and never reach the delete
            // step.
            it.extras != null && it.extras.localFileSize > 0L
        }
        matchingMessages.forEach {
            val path = it.extras?.localFilePath
            if (path != null && File(path).delete()) {
                // File deleted successfully
            } else if (path != null) {
                // Reached only when a path exists but File.delete returned false. Successful
                // deletes and messages with no path add no id.
                ids.add(it.id)
            }
        }
        return dataSource.deleteMessages(chatId, ids)
    }

    override suspend fun clearChatMessages(chatId: String): SalesIQResult<Unit> = dataSource.clearChatMessages(chatId)

    override suspend fun updateMessageStatus(chatId: String, messageType: Message.MessageType, status: Message.Status): SalesIQResult<Unit> = dataSource.updateStatusByType(chatId, messageType, status)

    /**
     * Returns an error result, not success, when skip was clicked with ShowFeedbackAfterSkip on.
     * Otherwise only the first emission of the Feedback-type flow is read. A null chatId is passed
     * through to the data source unchanged.
     */
    override suspend fun deleteFeedbackCardsIfExpired(chatId: String?, isSkipClicked: Boolean): SalesIQResult<Unit> {
        val keepFeedbackAfterSkip = isSkipClicked &&
            appSetting.getBooleanSetting(
                SettingKeyFactory.create(
                    SettingKey.ShowFeedbackAfterSkip,
                ),
            ).data == true
        if (keepFeedbackAfterSkip) {
            return SalesIQResult.error(SalesIQResult.Error("ShowFeedbackAfterSkip is enabled"))
        }
        // A missing flow, or a flow that emits nothing, ends with success and no deletion.
        val feedbackMessagesFlow =
            dataSource.getMessagesFlowByType(null, chatId, Message.MessageType.Feedback).data
                ?: return SalesIQResult.success(Unit)
        (
            feedbackMessagesFlow.firstOrNull()?.toMessages(
                application, gson,
                feedBackFilter = feedbackFilter,
            )
                ?: return SalesIQResult.success(Unit)
            ).filter {
            // Only cards that have no rating yet are checked for expiry.
            it.attachment?.rating.isNull()
        }.forEach { message ->

                if (feedbackFilter(isSkipClicked, message.chatId)) {
                    // Every Feedback message of that chat is removed, not only this card. Several
                    // unrated cards in one chat can repeat the delete.
                    dataSource.deleteMessagesOfType(message.chatId, Message.MessageType.Feedback)
                }
            }

        return SalesIQResult.success(Unit)
    }

    override suspend fun clearAllMessages(): SalesIQResult<Unit> = dataSource.clearAllMessages()

    /**
     * Only Order.Top sends true to the data source; a null order or any other value sends false.
     */
    override suspend fun getMessage(chatId: String?, messageId: String?, order: Message.Order?): SalesIQResult<Message?> {
        return dataSource.getMessage(chatId, messageId, order == Message.Order.Top).map {
            it?.toMessage(
                application,
                gson,
                feedBackFilter = feedbackFilter,
            )
        }
    }

    override suspend fun getMessagesList(
        chatId: String?,
        messageId: String?,
    ): SalesIQResult<List<Message>> = dataSource.getMessagesList(chatId, messageId).map { allMessages ->
        allMessages.toMessages(
            application, gson,
            feedBackFilter = feedbackFilter,
        )
    }

    override suspend fun updateMessageSyncStatus(chatId: String, messageId: String, status: Message.Status): SalesIQResult<Unit> = dataSource.updateMessageStatus(chatId, messageId, status)

    /**
     * Only the chat id, message id and text are passed; the two middle lookup arguments are null.
     */
    override suspend fun updateMessageText(chatId: String, messageId: String, newText: String?): SalesIQResult<Unit> = dataSource.updateMessage(chatId, null, null, messageId, newText)

    override suspend fun updateMessageState(chatId: String?, messageId: String?, value: Boolean?): SalesIQResult<Unit> = dataSource.updateMessageState(chatId, messageId, value)

    /**
     * Extras are stored as a JSON string; null extras are passed as null.
     */
    override suspend fun updateMessageExtras(chatId: String, messageId: String, extras: Message.Extras?): SalesIQResult<Unit> {
        val extrasJson = extras?.let {
            gson.toJson(it)
        }
        return dataSource.updateExtras(chatId, messageId, extrasJson)
    }

    /**
     * Finds the first message of the visitor whose chat id is one of the three placeholder ids
     * "temp_chid", "trigger_temp_chid" and "proactive_chid". An exception from the lookup becomes
     * a failed result through runCatching.
     */
    override suspend fun getTempChatIdOrNull(visitorId: String?): SalesIQResult<String?> = ResultWrapper.fromResult(runCatching {
        dataSource.getMessagesOfVisitor(
            visitorId,
        ).firstOrNull {
            it.chatId == "temp_chid" ||
                it.chatId == "trigger_temp_chid" ||
                it.chatId == "proactive_chid"
        }?.chatId
    })

    override suspend fun updateRespondedMessage(
        chatId: String,
        messageId: String,
        respondedMessage: Message.RespondedMessage,
    ): SalesIQResult<Unit> {
        // The responded message is stored as its gson JSON form.
        return dataSource.updateRespondedMessage(
            chatId,
            messageId,
            gson.toJson(respondedMessage),
        )
    }

    /**
     * Sets the row to Uploading when it has extras, otherwise to Sending, then sends it again with
     * isRetriedMessage true, so sendMessage inserts no second row. The Boolean result is true when
     * the file size is at least 50000000.
     */
    override suspend fun retrySendingMessage(chatId: String, messageId: String): SalesIQResult<Boolean> {
        var isLargeFile = false
        var sendResult: SalesIQResult<Unit>? = null
        val entityResult = dataSource.findMessage(null, chatId, null, messageId = messageId)
        if (entityResult.isSuccess) {
            val entity = entityResult.data
            // Any non-null extras count as a file, whether or not a path or size is set.
            val hasFile = (entity?.extras).isNotNull()
            updateMessageSyncStatus(
                chatId,
                messageId,
                if (hasFile
                ) {
                    Message.Status.Uploading
                } else {
                    Message.Status.Sending
                },
            )
            if (hasFile
            ) {
                // The calling coroutine's job is stored in UploadManager under "chatId_messageId",
                // so the upload is reachable by that key.
                UploadManager.uploadJobs[chatId + "_" + messageId] = coroutineContext.job
            }
            // Without a conversation id nothing is sent; the status set above stays as it is.
            if (entity.isNotNull() && entity!!.conversationId.isNotNull()) {
                val message = entity.toMessage(
                    application,
                    gson,
                    feedBackFilter = feedbackFilter,
                )
                // Example: a localFileSize of 60,000,000 sets isLargeFile; 49,999,999 does not. A
                // null size counts as 0.
                if (message.extras?.localFileSize.orZero() >= 50000000L) {
                    isLargeFile = true
                }
                sendResult = sendMessage(
                    message.acknowledgementKey,
                    chatId,
                    message.conversationId!!,
                    messageId,
                    message.message,
                    message.messageType,
                    message.attachment,
                    message.extras,
                    message.respondedMessage,
                    null,
                    true,
                )
            }
        }
        // When no send took place, the lookup result decides success or failure, still carrying
        // isLargeFile, which stays false.
        return sendResult?.map { isLargeFile } ?: entityResult.map { isLargeFile }
    }

    /**
     * Without a stored visitor WMS id, no rows are touched and a failure is returned.
     */
    suspend fun updateVisitorDisplayNames(visitorId: String?, name: String?): SalesIQResult<Unit> {
        return appSetting.getVisitorWmsId()?.let { visitorWmsId ->
            dataSource.updateVisitorDisplayNames(visitorId, visitorWmsId, name)
        } ?: SalesIQResult.failure(
            Throwable("Visitor WmsId must not be null"),
        )
    }

    /**
     * The message exists when the stored count for the id and type is above 0.
     */
    override suspend fun isMessageExists(
        messageId: String?,
        messageType: Message.MessageType?,
    ): SalesIQResult<Boolean> = dataSource.getMessagesCount(messageId, messageType).map { it.isGreaterThan(0) }

    override suspend fun saveMessage(message: Message, setNotSynced: Boolean): SalesIQResult<Unit> = dataSource.insertMessage(message.toMessageEntity(gson), setNotSynced)

    /**
     * Errors are logged only when a screen name is stored; otherwise they are dropped.
     */
    private suspend fun reportError(error: ApiError) {
        if (appSetting.getScreenName().isNotNull()) {
            errorLogger.logError(appSetting.getScreenName()!!, error)
        }
    }

    /**
     * Hands out the same feedbackFilter lambda that every mapper call in this class uses.
     */
    override suspend fun getFeedbackFilterResult(): SalesIQResult<(Boolean, String) -> Boolean> = ResultWrapper.fromResult(runCatching {
        feedbackFilter
    })

    override suspend fun removeMessagesOfType(
        chatId: String,
        messageType: Message.MessageType,
    ): SalesIQResult<Unit> = dataSource.deleteMessagesOfType(chatId, messageType)

    private suspend fun updateConversationTime(chatId: String?, newValue: Long?) {
        conversationDao.updateSyncTime(chatId, newValue)
    }

    /**
     * Turns the first InlineForm message of the chat into a Text message. Its meta is kept but
     * with showFeedbackAfterSkip set to false, and the result is written back through
     * insertMessage. Only the first emission of the flow and its first entity are used.
     */
    override suspend fun removeInlineFormButton(chatId: String?): SalesIQResult<Unit> {
        var message: Message? = null
        val inlineFormResult = dataSource.getMessagesFlowByType(null, chatId, Message.MessageType.InlineForm)
        if (inlineFormResult.isSuccess) {
            // A successful lookup is taken to carry a flow here.
            val oldMessages = inlineFormResult.data!!.firstOrNull()
            val newMeta = oldMessages?.let { entities ->
                val oldMeta = if (entities.isNotEmpty()) {
                    val messageEntity = entities.firstOrNull()
                    message = messageEntity?.toMessage(
                        application,
                        gson,
                        feedBackFilter = feedbackFilter,
                    )
                    // The meta goes through a JSON round trip, so copy works on a separately
                    // parsed Meta object.
                    GsonHelper.fromJson(gson, gson.toJson(message?.meta), Message.Meta::class.java)
                } else {
                    null
                }
                oldMeta?.copy(
                    showFeedbackAfterSkip = false,
                )
            }
            message?.let {
                val newMessage = it.copy(
                    messageType = Message.MessageType.Text,
                    meta = newMeta,
                )
                dataSource.insertMessage(newMessage.toMessageEntity(gson))
            }
        }
        // The outcome follows the lookup result only; the insert's result is not returned.
        return inlineFormResult.map { Unit }
    }

    /**
     * There are three outcomes. With a screen name and read receipts on, the server is called.
     * With read receipts off, a failure is returned and no error is reported. Without a screen
     * name, an error is reported and a failure is returned.
     */
    override suspend fun readMessage(chatId: String?, messageId: String?): SalesIQResult<Unit> {
        val screenName = appSetting.getScreenName()
        val isReadReceiptEnabled = LiveChatUtil.isReadReceiptEnabled()
        if (screenName != null && isReadReceiptEnabled) {
            val response = remoteSource.readMessage(
                screenName,
                chatId,
                messageId,
            )
            // The local read flag is set whether or not the server call succeeded; the server's
            // response is what gets returned.
            dataSource.updateReadStatus(null, chatId, messageId, true)
            return response.toSalesIQResult()
        }
        if (screenName != null) {
            return SalesIQResult.failure(
                Throwable("Message (ID - $messageId) cannot be read as the Read receipts feature was disabled"),
            )
        }
        reportError(ApiError.MissingScreenName("Screen name must not be null"))
        return SalesIQResult.failure(Throwable("Screen Name must not be Null for readMessage()"))
    }

    /** The visitor's rating of the chat and its comment go to the server. */
    suspend fun rateChat(chatId: String, rating: Int, comment: String?): SalesIQResult<Unit> {
        // Without a screen name, no request is made and a failure is returned.
        val screenName = appSetting.getScreenName() ?: return SalesIQResult.failure(Throwable("Screen Name must not be Null for rateChat()"))
        return remoteSource.rateChat(screenName, chatId, rating, comment).toSalesIQResult()
    }

    override suspend fun getLastMessage(
        acknowledgementKey: String?,
        chatId: String?,
        isOptimisedResult: Boolean?,
    ): SalesIQResult<Message?> {
        // When acknowledgementKey is given the last message is looked up by it, and chatId is not
        // used.
        val lastMessageEntityResult = if (acknowledgementKey == null) {
            // With neither key nor chat id there is nothing to look up, so a failure is returned
            // before any data source call.
            if (chatId == null) {
                return SalesIQResult.failure(Throwable("Both acknowledgement key and chat Id cannot be null for getLastMessage()"))
            }
            // A null or false isOptimisedResult picks the regular query.
            if (isOptimisedResult == true) {
                dataSource.getLastMessageOptimised(chatId)
            } else {
                dataSource.getLastMessage(chatId)
            }
        } else {
            if (isOptimisedResult == true) {
                dataSource.getLastMessageByKeyOptimised(acknowledgementKey)
            } else {
                dataSource.getLastMessageByKey(acknowledgementKey)
            }
        }

        return lastMessageEntityResult.map { messageEntity ->
            messageEntity?.toMessage(
                application,
                gson,
                feedBackFilter = feedbackFilter,
            )
        }
    }

    override suspend fun getLastMessagesList(): SalesIQResult<List<Message>> = dataSource.getLastMessagesList().map { allMessages ->
        allMessages.toMessages(
            application,
            gson,
            feedBackFilter = feedbackFilter,
        )
    }

    /**
     * Unless retried, writes the outgoing row, then uploads through the remote source with
     * progress callbacks. On success it clears progress and marks the row Sent. On failure it
     * stores the error code on the conversation and marks the row Failure.
     */
    override suspend fun sendMessage(
        acknowledgementKey: String?,
        chatId: String,
        conversationId: String,
        messageId: String,
        messageText: String?,
        messageType: Message.MessageType,
        attachment: Message.Attachment?,
        extras: Message.Extras?,
        respondedMessage: Message.RespondedMessage?,
        files: List<File>?,
        isRetriedMessage: Boolean,
    ): SalesIQResult<Unit> {
        val screenName = appSetting.getScreenName()
        // Upload progress reported for any message id is filed under this call's chatId in
        // progressFlow.
        val onProgressUpdate: (String, Int?) -> Unit = { progressMessageId, progress ->
            updateDataTransferProgress(chatId, progressMessageId, progress)
        }
        // This returns before anything is written, so no local row exists for a message that fails
        // here.
        if (screenName == null) {
            return SalesIQResponse.failure<Unit>(Throwable("screenName must not be null for sendMessage()")).toSalesIQResult()
        }
        // Retried messages already have a row, and retrySendingMessage has already set its status.
        if (!isRetriedMessage) {
            val hasFile = attachment.isNotNull() || !files.isNullOrEmpty()
            val status = if (hasFile) {
                // A null size becomes the string "null", which toLongOrZero turns into 0. A size
                // of 50000000 or more stores the row as Failure, but the remote call below still
                // runs.
                if ((extras?.localFileSize).toString().toLongOrZero() >= 50000000L) {
                    Message.Status.Failure
                } else {
                    Message.Status.Uploading
                }
            } else {
                Message.Status.Sending
            }
            insertOutgoingMessage(
                acknowledgementKey,
                chatId,
                conversationId,
                messageId,
                messageText,
                messageType,
                status,
                attachment,
                extras,
                respondedMessage,
            )
        }
        // Explicit files take precedence over the file at extras.localFilePath. The upload type
        // defaults to UploadFileType.Text when extras give none.
        val sendResponse = remoteSource.sendMessage(
            screenName,
            conversationId,
            messageId,
            appSetting.getVisitorName(),
            appSetting.getVisitorEmail(),
            messageText,
            respondedMessage?.let { gson.toJson(it) },
            files ?: extras?.localFilePath?.let { listOf(File(it)) },
            attachment?.fileName,
            extras?.uploadFileType ?: UploadFileType.Text,
            attachment?.type,
            onProgressUpdate,
        )
        if (sendResponse.isSuccess) {
            // Sending null progress removes the message's entry, and the chat's entry too once it
            // is empty.
            if ((attachment ?: files ?: extras?.localFilePath) != null) {
                updateDataTransferProgress(chatId, messageId, null)
            }
            dataSource.updateMessageStatus(chatId, messageId, Message.Status.Sent)
        }
        if (!sendResponse.isSuccess) {
            // The code comes from the response error. When the response has no error, it comes
            // from an error built with -1 and "Error is null".
            val errorCode = (
                sendResponse.error ?: SalesIQResponse.Error(
                    errorResponse = SalesIQResponse.Error.ErrorResponse(
                        SalesIQResponse.Error.ErrorResponse.Error(-1, "Error is null"),
                    ),
                )
                ).code
            if (errorCode != null) {
                conversationDao.updateErrorCode(conversationId, errorCode)
            }
            dataSource.updateMessageStatus(chatId, messageId, Message.Status.Failure)
        }
        return sendResponse.toSalesIQResult()
    }

    /**
     * There are three request modes: none when the screen name is missing, one conversation page,
     * or all messages by zldt. A successful response is inserted locally. For a single
     * conversation without endTime, the sync time is moved and older local data may be trimmed or
     * refetched.
     */
    override suspend fun syncMessages(
        acknowledgementKey: String?,
        conversationId: String?,
        chatId: String?,
        visitorId: String?,
        startTime: Long?,
        endTime: Long?,
        isSyncingAll: Boolean,
        isPrevious: Boolean,
        isIncludeMediaMessages: Boolean,
    ): SalesIQResult<MessageSyncData> {
        val screenName = appSetting.getScreenName()
        var syncTime: Long? = null
        // Page size sent to the server; it is also compared against the response size in the
        // returned sync data.
        val limit = 99
        if (isPrevious && !isSyncingAll) {
            // Only paging backwards through one chat resumes from the stored sync time.
            syncTime = conversationDao.getSyncTime(chatId).data
        }
        // The error text lists only names whose value is null or empty. Example: syncing all with
        // no zldt and no screen name gives "...: zldt, screenName."
        val syncResponse: SalesIQResponse<List<MessageResponse>> = if (screenName.isNullOrEmpty()) {
            val missingVariables = mutableListOf<Pair<Any?, String>>()
            if (isSyncingAll && appSetting.getZldt().isNull()) {
                missingVariables.add(Pair(null, "zldt"))
            }
            missingVariables.add(Pair(screenName, "screenName"))
            val errorMessage =
                "The following variable(s) must not be null for /messages (GET): ${formatMissingVariables(missingVariables)}"
            reportError(ApiError.MissingParameters(errorMessage))
            SalesIQResponse.failure(Throwable(errorMessage))
        } else if (!isSyncingAll) {
            (
                if (conversationId != null) {
                    // A stored sync time replaces startTime. "bottom" is sent only when paging
                    // backwards.
                    remoteSource.getMessages(
                        screenName,
                        conversationId,
                        limit,
                        syncTime ?: startTime,
                        endTime,
                        if (isPrevious) "bottom" else null,
                    )
                } else {
                    null
                }
                ) ?: run {
                val missingVariables = mutableListOf<Pair<Any?, String>>()
                missingVariables.add(Pair(null, "conversationId"))
                val errorMessage =
                    "The following variable(s) must not be null for /messages (GET): ${formatMissingVariables(missingVariables)}"
                reportError(ApiError.MissingParameters(errorMessage))
                SalesIQResponse.failure(Throwable(errorMessage))
            }
        } else {
            appSetting.getZldt()?.let { zldt ->
                remoteSource.getAllMessages(screenName, zldt)
            } ?: run {
                val missingVariables = mutableListOf<Pair<Any?, String>>()
                missingVariables.add(Pair(null, "zldt"))
                val errorMessage =
                    "The following variable(s) must not be null for /messages (GET): ${formatMissingVariables(missingVariables)}"
                reportError(ApiError.MissingToken(errorMessage))
                SalesIQResponse.failure(Throwable(errorMessage))
            }
        }

        // The entities are built with the caller's key, ids and the stored visitor WMS id before
        // they are bulk inserted.
        if (syncResponse.isSuccess) {
            val entities = syncResponse.data?.toEntities(
                application,
                acknowledgementKey,
                conversationId,
                chatId,
                visitorId,
                appSetting.getVisitorWmsId(),
                gson,
            )
            if (entities != null) {
                dataSource.insertSyncedMessages(entities)
                if (!isSyncingAll && endTime == null) {
                    // The conversation's sync time becomes the serverTime of the last item in the
                    // response; an empty response stores null.
                    updateConversationTime(chatId, syncResponse.data?.lastOrNull()?.serverTime)
                    // Only a backwards page without media that the server says has more data
                    // reaches the trim or refetch step.
                    if (!isIncludeMediaMessages && isPrevious && syncResponse.moreDataAvailable) {
                        // The stored sync time is cleared and the chat emptied, then the chat is
                        // synced again with isIncludeMediaMessages true. The recursive call
                        // therefore cannot come back into this block, and its result is discarded.
                        if (!syncTime.isNull()) {
                            // A stored sync time is dropped and the chat is fetched again from the latest messages
                            conversationDao.updateSyncTime(chatId, null)
                            dataSource.clearChatMessages(chatId)
                            syncMessages(
                                acknowledgementKey,
                                conversationId,
                                chatId,
                                visitorId,
                                null,
                                null,
                                isSyncingAll,
                                true,
                                true,
                            )
                        } else {
                            val firstMessage = syncResponse.data?.firstOrNull()
                            if (firstMessage != null) {
                                // Local messages are trimmed using the serverTime of the first
                                // item in the response.
                                dataSource.trimMessages(chatId, firstMessage.serverTime)
                            }
                        }
                    }
                }
            }
        }

        // The second value is true only for a first backwards load that has no times and no stored
        // sync time. The server must also report no more data and return data of at most 99 items.
        // Example: 40 messages with moreDataAvailable false give true.
        return syncResponse.copy(
            data = MessageSyncData(
                syncResponse.moreDataAvailable,
                isPrevious && startTime.isNull() && endTime.isNull() && syncTime == null &&
                    !syncResponse.moreDataAvailable && syncResponse.data != null &&
                    syncResponse.data.size <= limit,
            ),
        ).toSalesIQResult()
    }

    /**
     * Success only means the update was launched; the map changes later in the scope.
     */
    override fun setTransferProgress(chatId: String, messageId: String, progress: Int?): SalesIQResult<Unit> = ResultWrapper.fromResult(runCatching {
        updateDataTransferProgress(chatId, messageId, progress)
    })

    /**
     * Copies the current map and updates the chat's list. A non-null progress replaces the
     * message's entry or adds one at the end. A null progress drops the entry, and an emptied list
     * removes the chat key. Example: [m1:30] and m1=60 give [m1:60]; then m1=null removes the
     * chat.
     */
    private fun updateDataTransferProgress(chatId: String, messageId: String, progress: Int?) {
        scope.launch {
            val newMap = progressFlow.first().toMutableMap()
            var updatedList: List<MessageProgress>? = null
            newMap[chatId]?.toMutableList()?.let { currentList ->
                val existingIndex = currentList.indexOfFirst { it.messageId == messageId }
                var updatedProgress: MessageProgress? = null
                if (existingIndex > -1) {
                    val existing = currentList.removeAt(existingIndex)
                    // Null progress turns the removed entry into null, so it is not added back.
                    updatedProgress = if (progress != null) existing.copy(progress = progress) else null
                }
                if (updatedProgress == null && progress != null) {
                    updatedProgress = MessageProgress(messageId, progress)
                }
                updatedProgress?.let { currentList.add(it) }
                updatedList = currentList
            }
            // Runs when the chat had no list yet: a non-null progress starts one, and a null
            // progress leaves nothing to store.
            val progressList = updatedList ?: if (progress.isNotNull()) {
                mutableListOf(MessageProgress(messageId, progress!!))
            } else {
                null
            }
            if (progressList.isNullOrEmpty()) {
                newMap.remove(chatId)
            } else {
                newMap[chatId] = progressList
            }
            progressFlow.value = newMap as HashMap<String, List<MessageProgress>>
        }
    }

    /**
     * A chat with no entries maps to an empty list, so collectors always get a list.
     */
    override fun getMessageProgressFlow(chatId: String): SalesIQResult<Flow<List<MessageProgress>>> = ResultWrapper.fromResult(runCatching {
        progressFlow.map { progresses -> progresses[chatId] ?: emptyList() }
    })

    override suspend fun getAllMessagesFlow(): SalesIQResult<Flow<List<Message>>> = dataSource.getAllMessagesFlow().map { messagesFlow ->
        messagesFlow.map { it.toMessages(application, gson, feedBackFilter = feedbackFilter) }
    }

    override fun getMessagesFlow(acknowledgementKey: String?, chatId: String): SalesIQResult<Flow<List<Message>>> = dataSource.getMessagesFlow(acknowledgementKey, chatId).map { messagesFlow ->
        messagesFlow.map { it.toMessages(application, gson, feedBackFilter = feedbackFilter) }
    }

    override suspend fun getMessagesFlowByType(
        acknowledgementKey: String?,
        chatId: String?,
        messageType: Message.MessageType,
    ): SalesIQResult<Flow<List<Message>>> = dataSource.getMessagesFlowByType(acknowledgementKey, chatId, messageType).map { messagesFlow ->
        messagesFlow.map { it.toMessages(application, gson, feedBackFilter = feedbackFilter) }
    }

    /**
     * When a stored Feedback message exists for the key and chat, it is kept and only its
     * attachment is replaced by the given one. Otherwise the given message is inserted as it is.
     */
    override suspend fun updateFeedbackMessage(message: Message): SalesIQResult<Unit> {
        val feedBackEntity: MessageEntity? = dataSource.getMessagesFlowByType(
            message.acknowledgementKey,
            message.chatId,
            Message.MessageType.Feedback,
        ).data?.firstOrNull()?.firstOrNull()
        val feedbackMessage = feedBackEntity?.toMessage(
            application,
            gson,
            feedBackFilter = feedbackFilter,
        )?.copy(
            attachment = message.attachment,
        ) ?: message

        return dataSource.insertMessage(feedbackMessage.toMessageEntity(gson), true)
    }

    /**
     * The client id is stored as both messageId and clientMessageId. Text is wrapped as a JSON
     * object with a "text" property, and the status is stored as its ordinal.
     */
    private suspend fun insertOutgoingMessage(
        acknowledgementKey: String?,
        chatId: String,
        conversationId: String,
        clientMessageId: String,
        messageText: String?,
        messageType: Message.MessageType,
        status: Message.Status,
        attachment: Message.Attachment?,
        extras: Message.Extras?,
        respondedMessage: Message.RespondedMessage?,
    ) {
        dataSource.insertMessage(
            MessageEntity(
                acknowledgementKey = acknowledgementKey,
                conversationId = conversationId,
                chatId = chatId,
                messageType = messageType.stringValue,
                status = status.ordinal,
                messageId = clientMessageId,
                clientMessageId = clientMessageId,
                message = messageText?.let { text ->
                    JsonObject().apply {
                        // Example: "hi" is stored as {"text":"hi"}; null text leaves message null.
                        addProperty("text", text)
                    }.toString()
                },
                userId = appSetting.getVisitorWmsId(),
                visitorId = appSetting.getVisitorId(),
                attachment = attachment?.let { gson.toJson(it) },
                respondedMessage = respondedMessage?.let { gson.toJson(it) },
                extras = extras?.let { gson.toJson(it) },
                time = MessageEntity.Time(
                    serverTime = clientMessageId.toLongOrNull() ?: TimeUtils.getCurrentTime(),
                ),
            ),
            true,
        )
    }

    // Joins the names of the variables whose values are null or empty
    private fun formatMissingVariables(variables: List<Pair<Any?, String>>): String =
        "${variables.filter { it.first.isNull() || it.first.toString().isEmpty() }.joinToString(", ") { it.second }}."
}
