package com.zoho.livechat.android.ui.activities

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import app.chat.ui.AttachmentViewHolder
import app.chat.ui.AttachmentViewHolder2
import app.chat.ui.AudioAttachmentViewHolder
import app.connection.SendMessageThread
import app.conversations.ConversationsRepository
import app.visitor.FormConfigFetcher
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.utils.VisitorState
import com.zoho.livechat.android.utils.SessionState
import listeners.ChatEventListener
import app.conversations.wms.WmsConversationsEventsHandler
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import core.FontProvider
import app.messages.MessagesRepository
import app.providers.SendMessageJob
import app.providers.ShareImageSizeLimitJob
import app.sync.MutexProvider
import chat.widget.ChatViewHolder
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import app.launcher.ConversationsNotifier
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter
import com.zoho.livechat.android.provider.DatabaseUtility
import com.zoho.livechat.android.utils.FileNameHelper
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.UploadManager
import common.TimeUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import listeners.CardActionListener
import listeners.WidgetActionListener
import preferences.SettingsStore
import uploads.UploadFileType
import java.io.File
import java.util.Hashtable
import java.net.URLConnection

/**
 * The chat screen: the messages of one chat, and the input that sends the visitor's messages. A
 * chat without a conversation yet starts one with its first message.
 */
class ChatActivity : AppCompatActivity(), CardActionListener, WidgetActionListener, WmsConversationsEventsHandler.ActiveChat, ChatEventListener {

    /**
     * Set in onCreate; readable from outside, assignable only here.
     */
    lateinit var viewHolder: ChatViewHolder
        private set
    lateinit var adapter: MessagesAdapter
        private set
    private var chat: SalesIQChat? = null
    /**
     * Drives the message list and transfer progress. Null until there is a chat, and it changes
     * when the temporary id gives way to the server's.
     */
    private val chatId = MutableStateFlow<String?>(null)
    private val messages by lazy { MessagesRepository.getInstance(application) }
    private val conversations by lazy { ConversationsRepository.getInstance(application) }
    private val settings by lazy { SettingsStore.getInstance(application) }

    @OptIn(ExperimentalCoroutinesApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.chat_screen)
        viewHolder = ChatViewHolder(findViewById(android.R.id.content))
        // Null when the extra is absent or has no row. The screen then starts a new chat.
        chat = LiveChatUtil.getChat(intent.getStringExtra(EXTRA_CHAT_ID))
        adapter = MessagesAdapter(chat, settings.getVisitorWmsId(), this)
        // stackFromEnd keeps a short list at the bottom, next to the input.
        viewHolder.messagesList.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        viewHolder.messagesList.adapter = adapter
        viewHolder.titleView.text = getString(R.string.app_name)
        viewHolder.actionLayout.setOnClickListener { send() }
        chatId.value = chat?.chid
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // -1 so that the first list always scrolls to the end.
                var count = -1
                // Only the latest list is shown when changes come faster than the screen takes them.
                chatId.filterNotNull().flatMapLatest { messages.getMessages(it) }.conflate().collect {
                    adapter.setMessages(it)
                    // A new message scrolls to the end; a change of one (read, sent) does not.
                    if (it.size != count) viewHolder.messagesList.scrollToPosition(adapter.itemCount - 1)
                    count = it.size
                    readMessages(it)
                }
            }
        }
        // Only an existing chat has messages to fetch. A new one fetches its form configuration
        // instead.
        chat?.let { syncMessages(it, null) }
        if (chat == null) {
            FormConfigFetcher(settings.getVisitorWmsId(), settings.getSessionId()).fetch()
        }
        setUpAttachments()
    }

    /** Sends the typed text: the first message of a new chat starts its conversation. */
    private fun send() {
        val text = viewHolder.inputField.text.toString().trim()
        if (text.isEmpty()) {
            return
        }
        viewHolder.inputField.setText("")
        sendText(text)
    }

    private suspend fun startConversation(question: String) {
        // A new chat's key is "conv-" followed by the current milliseconds, and the key is used as
        // both ids when the conversation starts.
        val key = chat?.convID ?: "conv-" + System.currentTimeMillis()
        // Only an explicit false counts as having a form.
        val hasForm = VisitorState.isFormEmpty() == false
        if (chat == null) {
            // Saved under TEMP_CHAT_ID until refreshChat reads the row back with the server's
            // chat.
            chat = SalesIQChat(key, TEMP_CHAT_ID, if (hasForm) STATUS_FORM else 0).also { DatabaseUtility.syncConversation(it) }
            adapter.setChat(chat)
        }
        // Set before the message is saved, so the list is already observing this chat.
        chatId.value = chat!!.chid
        val time = saveVisitorMessage(chat!!, Message.MessageType.Question, question)
        if (hasForm) {
            // The chat has a form: its questions come first, and the conversation starts after.
            LiveChatUtil.setFormContextStarted()
            // The form answer goes out with the saved message's id, which is its time.
            sendFormAnswer(time.toString(), question, null)
        } else {
            conversations.startConversation(key, key, false, false, null, null, null)
            // Reloads the row by key. The conversation has started, so the row now carries the
            // server's ids.
            refreshChat(key)
        }
    }

    /** The visitor's answer to the form's current question; a widget's answer carries its value as the meta. */
    private suspend fun answerForm(text: String, meta: Hashtable<String, String>?) {
        val current = chat ?: return
        val time = saveVisitorMessage(current, Message.MessageType.Text, text)
        sendFormAnswer(time.toString(), text, meta)
    }

    private fun sendFormAnswer(messageId: String, text: String, meta: Hashtable<String, String>?) {
        SendMessageThread(chat, settings.getVisitorWmsId(), text, messageId).apply { setListener(this@ChatActivity); setMeta(meta) }.start()
    }

    /** Stores the visitor's message of the chat as being sent; its id is the time, which is returned. */
    private suspend fun saveVisitorMessage(current: SalesIQChat, type: Message.MessageType, text: String): Long {
        val time = TimeUtils.getCurrentTime()
        messages.saveMessage(
            Message(
                acknowledgementKey = current.convID, conversationId = current.visitorid, chatId = current.chid, id = time.toString(),
                messageType = type, status = Message.Status.Sending, message = text, sender = settings.getVisitorWmsId(),
                displayName = settings.getVisitorName(), isRead = false, serverTime = time, clientTime = System.currentTimeMillis(),
            ),
            false,
        )
        return time
    }

    /**
     * A missed or ended chat takes the visitor's message as a left message for the operators; where
     * the server closed the conversation, it starts again as a new one, and the message goes into it.
     */
    private suspend fun leaveMessage(current: SalesIQChat, text: String) {
        // Saved first so that the message shows while the request runs.
        val id = saveVisitorMessage(current, Message.MessageType.ReopenQuestion, text).toString()
        val left = conversations.leaveAsMissedConversation(current.chid, current.convID, text, current.deptid, null).data
        refreshChat(current.convID)
        // A reopened conversation can have a new chat id; otherwise the current one stays.
        val chatId = left?.chatId ?: current.chid
        if (left?.isReopened == true) {
            // The message goes out again into the reopened conversation, under the same id.
            SendMessageJob(chatId, settings.getVisitorWmsId().orEmpty(), text, id, settings.getVisitorName().orEmpty(), Message.MessageType.Text, null, null, null).run()
        } else {
            // Sent when the server took the left message, Failure when the request gave no data.
            messages.updateMessageSyncStatus(chatId, id, if (left != null) Message.Status.Sent else Message.Status.Failure)
        }
    }

    /** The form is answered: the conversation starts. */
    override fun onFormContextCompleted(chatId: String) {
        val key = chat?.convID ?: return
        lifecycleScope.launch {
            conversations.startConversation(key, key, false, false, null, null, null)
            refreshChat(key)
        }
    }

    override fun onDepartmentSelected(department: Department, chatId: String) {
        chat?.let { refreshChat(it.convID) }
    }

    private fun refreshChat(key: String) {
        // The chat becomes null when no row has this key.
        chat = LiveChatUtil.getChatFromConvID(key)
        adapter.setChat(chat)
        chatId.value = chat?.chid
        FontProvider.setActiveChatId(chat?.chid)
    }

    /** The library's "refreshchat" broadcasts: the chat on screen changed (status, attender…). */
    private val refreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val current = chat ?: return
            // Both extras have to match, so broadcasts about other chats are ignored.
            if (intent.getStringExtra("message") == "refreshchat" && intent.getStringExtra("chid") == current.chid) {
                refreshChat(current.convID)
            }
        }
    }

    /** The messages this screen read, each once; reads go one after another. */
    private val readIds = mutableSetOf<String>()
    /**
     * One read batch at a time, so two batches can't both clear the count and notify.
     */
    private val reading = Mutex()

    /**
     * The operator's messages on screen are read: the server hears of each (with read receipts
     * on), and the chat's unread count goes to 0, which the host app hears.
     */
    private fun readMessages(shown: List<Message>) {
        val current = chat ?: return
        val unread = shown.filter {
            // readIds.add comes last: && runs it only for messages that qualify, and it returns
            // false for an id already seen.
            it.isRead != true && !it.isTyping && it.messageType != Message.MessageType.InfoMessage && it.sender != null &&
                it.sender != settings.getVisitorWmsId() && readIds.add(it.id)
        }
        // Database and server work, off the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            reading.withLock {
                unread.forEach { messages.readMessage(it.chatId, it.id) }
                // Checked against the stored chat, so the host app hears only when the count
                // actually drops to 0.
                if ((LiveChatUtil.getChat(current.chid)?.unreadCount ?: 0) > 0) {
                    conversations.clearUnreadCount(current.chid)
                    LiveChatUtil.updateBadgeListener(ZohoLiveChat.UnreadMessages.getCount())
                    ConversationsNotifier.notifyConversationsChanged()
                }
            }
        }
    }

    /** Fetches the chat's latest messages from the server, or with endTime those older than it. */
    private fun syncMessages(chat: SalesIQChat, endTime: Long?) {
        // A chat without a visitorid hasn't started on the server, so there is nothing to fetch.
        val conversationId = chat.visitorid ?: return
        lifecycleScope.launch {
            val result = messages.syncMessages(chat.convID, conversationId, chat.chid, settings.getVisitorId(), null, endTime, false, endTime == null, false)
            // The load-more row shows only while the server has more and not everything was
            // fetched.
            result.data?.let { adapter.setHasOlderMessages(it.moreDataAvailable && !it.isAllMessagesFetched) }
        }
    }

    /** Ends the chat in progress. */
    override fun onStatusClick() {
        val current = chat ?: return
        lifecycleScope.launch {
            conversations.endConversation(current)
            refreshChat(current.convID)
        }
    }

    /** Starts a new chat. */
    override fun onActionButtonClick() {
        LiveChatUtil.openChat(this, true, false, false)
    }

    override fun onFeedbackClick(message: Message) {
        LiveChatUtil.showFeedbackDialog(this, chat)
    }

    override fun onLoadMoreClicked(message: Message) {
        // One less than the oldest shown time, so that message isn't fetched again: an oldest
        // message at 5000 asks for those before 4999.
        chat?.let { syncMessages(it, message.serverTime - 1) }
    }

    /** Copies the message's text. */
    override fun onMessageLongClicked(message: Message) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("message", message.message))
        Toast.makeText(this, R.string.message_copied, Toast.LENGTH_SHORT).show()
    }

    /**
     * Sends a text as the visitor's message (of the type, a widget's answer with its value as the
     * meta): the first message of a new chat starts its conversation.
     */
    private fun sendText(text: String, type: Message.MessageType = Message.MessageType.Text, meta: Hashtable<String, String>? = null) {
        val current = chat
        lifecycleScope.launch {
            // Not started on the server. With a chat whose form is running, the text answers the
            // form; otherwise it starts the conversation, reusing the chat's key when it has one.
            if (current == null || current.visitorid == null) {
                if (current != null && LiveChatUtil.isFormContextStarted()) answerForm(text, meta) else startConversation(text)
            } else if (current.status == STATUS_MISSED || current.status == STATUS_CLOSED) {
                leaveMessage(current, text)
            } else {
                // The message id is the current time, as with saveVisitorMessage.
                SendMessageJob(
                    current.chid, settings.getVisitorWmsId().orEmpty(), text, TimeUtils.getCurrentTime().toString(),
                    settings.getVisitorName().orEmpty(), type, null, null, null,
                ).run()
            }
        }
    }

    /** Opens the chat's images at this one. */
    override fun onAttachmentClick(thumbnail: ImageView, message: Message) {
        startActivity(ImagePagerActivity.intent(this, message.chatId, message.id))
    }

    /** Hands the file to an app of the device that shows files of its kind. */
    override fun openFile(file: File) {
        val uri = FileProvider.getUriForFile(this, FILES_AUTHORITY, file)
        // Guessed from the file name; an unknown kind lets any viewer offer itself.
        val type = URLConnection.guessContentTypeFromName(file.name) ?: "*/*"
        try {
            // The read grant lets the other app open a file that is reachable only through
            // FileProvider. A device without a matching app gets a toast.
            startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.no_app_for_file, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A property initializer, so it is registered while the activity is constructed, as the result
     * API requires before STARTED.
     */
    private val pickFile = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { shareFile(it) } }

    /**
     * The attach button, which sends a file the visitor picks; and the file transfers: their
     * progress goes to the rows, and a row is bound again when its download starts or ends.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun setUpAttachments() {
        findViewById<View>(R.id.attach_button).setOnClickListener { pickFile.launch("*/*") }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    // A chat whose progress flow has no data contributes an empty flow.
                    chatId.filterNotNull().flatMapLatest { messages.getMessageProgressFlow(it).data ?: emptyFlow() }.collect { showTransferProgress(it) }
                }
                // Any download change rebinds every row.
                UploadManager.getInstance().downloads.collect { adapter.notifyDataSetChanged() }
            }
        }
    }

    private fun showTransferProgress(progresses: List<MessageProgress>) {
        val list = viewHolder.messagesList
        // Only rows attached to the list right now are told.
        for (holder in (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }) {
            for (progress in progresses) {
                when (holder) {
                    is AttachmentViewHolder -> holder.updateUploadProgress(progress.messageId, progress.progress)
                    // A row of another message would drop its own spinner, so only the message's row is told.
                    is AttachmentViewHolder2 -> if (holder.message?.id == progress.messageId) holder.updateUploadProgress(progress.messageId, progress.progress)
                    is AudioAttachmentViewHolder -> holder.updateUploadProgress(progress.messageId, progress.progress)
                }
            }
        }
    }

    /**
     * A widget's answer goes out as the visitor's reply of its type, shown as its display text; in
     * the form it carries its value. The reply becomes the chat's last message, so the widget row
     * stops taking input. The department the visitor picks in the form is the chat's.
     */
    override fun onWidgetAction(displayText: String, type: Message.MessageType?, value: String, extra: String?) {
        val current = chat
        // The department is taken only while the form runs, the current field asks for one, and
        // the widget gave an extra.
        if (current != null && extra != null && LiveChatUtil.isFormContextStarted() && SessionState.getNextField()?.getFormData()?.getDepartmentField() != null) {
            current.deptid = extra
            current.departmentName = displayText
            DatabaseUtility.syncConversation(current)
            onDepartmentSelected(Department(extra, displayText, true), current.chid)
        }
        // "value" is always present; "extra" only when the widget gave one.
        val meta = Hashtable<String, String>().apply { put("value", value); extra?.let { put("extra", it) } }
        sendText(displayText, type ?: Message.MessageType.Text, meta)
    }

    /** Opens the card's link, or else its image. */
    override fun onImageClick(message: Message) {
        val card = message.meta?.displayCard ?: return
        LiveChatUtil.openUrl(card.linkInfo?.url ?: card.image)
    }

    /**
     * Sends the picked file into the chat's conversation as an image, video, audio or file message.
     * An image at or over the size limit isn't sent: a dialog says it is too large.
     */
    private fun shareFile(uri: Uri) {
        // A chat has to exist on the server (have a visitorid); otherwise the pick is ignored.
        val current = chat?.takeIf { it.visitorid != null } ?: return
        val (name, size) = nameAndSize(uri)
        // The resolver's type first, then a guess from the name, then octet-stream.
        val mimeType = contentResolver.getType(uri) ?: URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
        // Split at '/', so "image/png" becomes an Image and an unknown top type becomes a File.
        val type = when (mimeType.substringBefore('/')) {
            "image" -> Message.MessageType.Image
            "video" -> Message.MessageType.Video
            "audio" -> Message.MessageType.Audio
            else -> Message.MessageType.File
        }
        // Only images are checked. An unknown size reads as 0 and passes.
        if (type == Message.MessageType.Image && size >= IMAGE_SIZE_LIMIT) {
            ShareImageSizeLimitJob().run()
            return
        }
        val messageId = TimeUtils.getCurrentTime().toString()
        val visitorId = settings.getVisitorWmsId().orEmpty()
        val visitorName = settings.getVisitorName().orEmpty()
        // Keyed by chid and message id. It runs in MutexProvider's scope, not lifecycleScope, so
        // leaving the screen doesn't cancel it.
        UploadManager.uploadJobs[current.chid + "_" + messageId] = MutexProvider.getCoroutineScope().launch {
            val file = File(UploadManager.getDirectory(application), FileNameHelper.getFileName(name, messageId.toLong()))
            // The file is copied into the upload directory before sending. When the stream can't
            // be opened, nothing is sent.
            contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } } ?: return@launch
            val attachment = Message.Attachment(fileName = name, size = file.length(), type = mimeType)
            // valueOf needs an UploadFileType named like each message type here, or it throws
            // IllegalArgumentException.
            val extras = UploadManager.getLocalFileExtras(file, UploadFileType.valueOf(type.name))
            SendMessageJob(current.chid, visitorId, "", messageId, visitorName, type, attachment, extras, file).run()
        }
    }

    /** The picked file's name and size in bytes. */
    private fun nameAndSize(uri: Uri): Pair<String, Long> {
        // file: URIs are read from the file system; other URIs are queried through the resolver.
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            val file = File(uri.path.orEmpty())
            return file.name to file.length()
        }
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                // Indexes 0 and 1 follow the projection's order.
                return cursor.getString(0) to cursor.getLong(1)
            }
        }
        // The fallback is the URI's last segment, or "file", with size 0.
        return (uri.lastPathSegment ?: "file") to 0L
    }

    /** The chat on screen takes the live connection's bot messages and tells notifications apart. */
    override fun onResume() {
        super.onResume()
        // Registered here and unregistered in onPause, so refreshes arrive only while the screen
        // is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, IntentFilter("receivelivechat"))
        // Catches changes made while the screen was paused.
        chat?.let { refreshChat(it.convID) }
        // Only the resumed screen is the active chat; onPause clears it.
        WmsConversationsEventsHandler.instance.activeChat = this
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver)
        FontProvider.setActiveChatId(null)
        WmsConversationsEventsHandler.instance.activeChat = null
    }

    /** Shows the bot's new message. */
    override fun onNewActionMessageReceived(message: MessageEntity) {
        viewHolder.messagesList.scrollToPosition(adapter.itemCount - 1)
    }

    /** Opens the image of the carousel card's element. */
    override fun onElementClick(message: Message, position: Int) {
        // getOrNull makes a position out of range open nothing rather than throw.
        LiveChatUtil.openUrl(message.meta?.displayCard?.elements?.getOrNull(position)?.image)
    }

    companion object {
        const val EXTRA_CHAT_ID = "chid"
        /**
         * The chid of a new chat until the server's chat replaces it.
         */
        const val TEMP_CHAT_ID = "temp_chid"

        /** The status of an ended chat, by the visitor or the operator. */
        const val STATUS_CLOSED = 7

        /** The status of a chat that no operator picked up. */
        const val STATUS_MISSED = 3

        /** The status of a chat whose form or bot runs before an operator's conversation. */
        const val STATUS_FORM = 5

        fun intent(context: Context, chatId: String?): Intent =
            Intent(context, ChatActivity::class.java).putExtra(EXTRA_CHAT_ID, chatId)

        /** The authority of the provider that hands the chat's files to other apps (see the manifest). */
        const val FILES_AUTHORITY = "com.zoho.livechat.android.files"

        /** Images of this many bytes or more are not shared (as files that large fail to upload). */
        const val IMAGE_SIZE_LIMIT = 50_000_000L
    }
}
