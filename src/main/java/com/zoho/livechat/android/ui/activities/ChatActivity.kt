package com.zoho.livechat.android.ui.activities

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import app.conversations.ConversationsRepository
import app.messages.MessagesRepository
import app.providers.SendMessageJob
import chat.widget.ChatViewHolder
import com.zoho.livechat.android.LayoutIds
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.m_2
import com.zoho.livechat.android.provider.DatabaseUtility
import com.zoho.livechat.android.utils.LiveChatUtil
import common.TimeUtils
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.launch
import listeners.CardActionListener
import listeners.WidgetActionListener
import preferences.SettingsStore

/**
 * The chat screen: the messages of one chat, and the input that sends the visitor's messages. A
 * chat without a conversation yet starts one with its first message.
 */
class ChatActivity : AppCompatActivity(), CardActionListener, WidgetActionListener {

    lateinit var viewHolder: ChatViewHolder
        private set
    lateinit var adapter: m_2
        private set
    private var chat: SalesIQChat? = null
    private val chatId = MutableStateFlow<String?>(null)
    private val messages by lazy { MessagesRepository.getInstance(application) }
    private val conversations by lazy { ConversationsRepository.getInstance(application) }
    private val settings by lazy { SettingsStore.getInstance(application) }

    @OptIn(ExperimentalCoroutinesApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.chatScreen)
        viewHolder = ChatViewHolder(findViewById(android.R.id.content))
        chat = LiveChatUtil.getChat(intent.getStringExtra(EXTRA_CHAT_ID))
        adapter = m_2(chat, settings.getVisitorWmsId(), this)
        viewHolder.messagesList.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        viewHolder.messagesList.adapter = adapter
        viewHolder.titleView.text = getString(R.string.app_name)
        viewHolder.actionLayout.setOnClickListener { send() }
        chatId.value = chat?.chid
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                chatId.filterNotNull().flatMapLatest { messages.getMessages(it) }.collect {
                    adapter.setMessages(it)
                    viewHolder.messagesList.scrollToPosition(adapter.itemCount - 1)
                }
            }
        }
        chat?.let { syncMessages(it, null) }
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
        val key = chat?.convID ?: "conv-" + System.currentTimeMillis()
        if (chat == null) {
            chat = SalesIQChat(key, TEMP_CHAT_ID, 0).also { DatabaseUtility.syncConversation(it) }
        }
        chatId.value = chat!!.chid
        val time = TimeUtils.getCurrentTime()
        messages.saveMessage(
            Message(
                acknowledgementKey = key, chatId = chat!!.chid, id = time.toString(), messageType = Message.MessageType.Question,
                status = Message.Status.Sending, message = question, sender = settings.getVisitorWmsId(),
                displayName = settings.getVisitorName(), isRead = false, serverTime = time, clientTime = System.currentTimeMillis(),
            ),
            false,
        )
        conversations.startConversation(key, key, false, false, null, null, null)
        refreshChat(key)
    }

    private fun refreshChat(key: String) {
        chat = LiveChatUtil.getChatFromConvID(key)
        adapter.setChat(chat)
        chatId.value = chat?.chid
    }

    /** Fetches the chat's latest messages from the server, or with endTime those older than it. */
    private fun syncMessages(chat: SalesIQChat, endTime: Long?) {
        val conversationId = chat.visitorid ?: return
        lifecycleScope.launch {
            val result = messages.syncMessages(chat.convID, conversationId, chat.chid, settings.getVisitorId(), null, endTime, false, endTime == null, false)
            result.data?.let { adapter.setHasOlderMessages(it.moreDataAvailable && !it.isAllMessagesFetched) }
        }
    }

    /** Ends the chat in progress. */
    override fun onStatusClick() {
        val current = chat ?: return
        lifecycleScope.launch {
            conversations.updateConversationStatus(current.chid, STATUS_CLOSED)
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
        chat?.let { syncMessages(it, message.serverTime - 1) }
    }

    /** Copies the message's text. */
    override fun onMessageLongClicked(message: Message) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("message", message.message))
        Toast.makeText(this, R.string.message_copied, Toast.LENGTH_SHORT).show()
    }

    /** Sends a text as the visitor's message: the first message of a new chat starts its conversation. */
    private fun sendText(text: String) {
        val current = chat
        lifecycleScope.launch {
            if (current == null || current.visitorid == null) {
                startConversation(text)
            } else {
                SendMessageJob(
                    current.chid, settings.getVisitorWmsId().orEmpty(), text, TimeUtils.getCurrentTime().toString(),
                    settings.getVisitorName().orEmpty(), Message.MessageType.Text, null, null, null,
                ).run()
            }
        }
    }

    /**
     * A widget's answer goes out as the visitor's reply, shown as its display text. The reply
     * becomes the chat's last message, so the widget row stops taking input.
     */
    override fun onWidgetAction(displayText: String, type: Message.MessageType?, value: String, extra: String?) {
        sendText(displayText)
    }

    /** Opens the card's link, or else its image. */
    override fun onImageClick(message: Message) {
        val card = message.meta?.displayCard ?: return
        LiveChatUtil.openUrl(card.linkInfo?.url ?: card.image)
    }

    /** Opens the image of the carousel card's element. */
    override fun onElementClick(message: Message, position: Int) {
        LiveChatUtil.openUrl(message.meta?.displayCard?.elements?.getOrNull(position)?.image)
    }

    companion object {
        const val EXTRA_CHAT_ID = "chid"
        const val TEMP_CHAT_ID = "temp_chid"

        /** The status of a chat the visitor ended. */
        const val STATUS_CLOSED = 7

        fun intent(context: Context, chatId: String?): Intent =
            Intent(context, ChatActivity::class.java).putExtra(EXTRA_CHAT_ID, chatId)
    }
}
