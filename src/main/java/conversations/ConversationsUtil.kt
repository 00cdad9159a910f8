/*
 * Gives Java callers static access to conversation and message storage. Lazily built stores share
 * one ConversationsRepository taken from the application, and most public methods hand off to one
 * of them. Background work is launched on the scope from MutexProvider, while
 * getLastMessageMappedConversations blocks the calling thread. Some operations send a
 * "receivelivechat" local broadcast so listeners can revalidate or refresh a chat. The current and
 * previous waiting chat details are shared mutable state held here.
 */
package conversations

import android.app.Application
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.local.WaitingChatDetails
import com.zoho.livechat.android.provider.MobilistenInitProvider
import app.conversations.ConversationsRepository
import app.messages.MessagesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import nb.LastMessagesFetcher
import pa.ChatCache
import pa.DeliveryStore
import pa.MessageStore
import pa.PollStore
import pa.SyncStore
import pa.TimeStore
import app.sync.MutexProvider
import extensions.toLongOrZero

object ConversationsUtil {

    var waitingChatDetails: WaitingChatDetails? = null
    var previousWaitingChatDetails: WaitingChatDetails? = null

    /**
     * The application must already be available when any store is first used, since this
     * initializer dereferences it with !!.
     */
    private val conversationStore: ConversationsRepository by lazy {
        ConversationsRepository.getInstance(MobilistenInitProvider.getApplication()!!)
    }

    private val messagesRepository: MessagesRepository by lazy {
        MessagesRepository.getInstance(MobilistenInitProvider.getApplication()!!)
    }

    private val timeStore: TimeStore by lazy {
        TimeStore(conversationStore)
    }

    private val deliveryStore: DeliveryStore by lazy {
        DeliveryStore(conversationStore)
    }

    private val chatCache: ChatCache by lazy {
        ChatCache(conversationStore)
    }

    private val messageStore: MessageStore by lazy {
        MessageStore(conversationStore)
    }

    private val lastMessagesFetcher: LastMessagesFetcher by lazy {
        LastMessagesFetcher(messagesRepository)
    }

    private val syncStore: SyncStore by lazy {
        SyncStore(conversationStore)
    }

    private val pollStore: PollStore by lazy {
        PollStore(conversationStore)
    }

    /**
     * This is a getter, so the scope is looked up again on every launch rather than cached.
     */
    private val scope: CoroutineScope
        get() = MutexProvider.getCoroutineScope()

    @JvmStatic
    fun extractConversationId(id: String?): String? {
        // Example: "abc_123_456b" splits to ["abc","123","456b"], and the last part minus a
        // trailing "b" gives "456". A string with no underscore is returned whole, minus any
        // trailing "b", and null gives null.
        return id?.split("_")?.last()?.removeSuffix("b")
    }

    @JvmStatic
    fun saveChatActivity(chatId: String, timeStamp: Long) {
        pollStore.saveChatActivity(chatId, timeStamp)
    }

    @JvmStatic
    fun clearConversationsExcept(availableIds: List<String>) {
        scope.launch {
            val result = messageStore.clearConversationsExcept(availableIds)
            // The broadcast is sent only when the store reports success and its data is true.
            if (result.isSuccess && (result.data as Boolean)) {
                val intent = Intent("receivelivechat")
                intent.putExtra("message", "validate_conversation_for_deletion")
                LocalBroadcastManager.getInstance(MobilistenInitProvider.getApplication()!!).sendBroadcast(intent)
            }
        }
    }

    @JvmStatic
    fun clearChatCache() {
        chatCache.clear()
    }

    @JvmStatic
    fun updateWaitingChatDetails(waitingChatDetails: WaitingChatDetails) {
        // The previous details are recorded only when details already exist. What gets stored
        // there is the one being replaced.
        if (this.waitingChatDetails != null) {
            previousWaitingChatDetails = this.waitingChatDetails
        }
        this.waitingChatDetails = waitingChatDetails
    }

    @JvmStatic
    fun getLastMessageMappedConversations(chats: List<SalesIQChat>): List<SalesIQChat> = runBlocking {
        // All last messages are fetched once. If the data is null, every chat keeps its existing
        // lastMessage.
        val lastMessages = lastMessagesFetcher.getLastMessages().data
        val list = mutableListOf<SalesIQChat>()
        // Chats are changed in place, and each one is added whether or not a message matched, so
        // the result has the input's size and order. When several messages share a chat id, the
        // first one wins.
        chats.forEach { chat ->
            lastMessages?.firstOrNull { chat.chid == it.chatId }?.let { message ->
                chat.lastMessage = message
            }
            list.add(chat)
        }
        return@runBlocking list
    }

    @JvmStatic
    fun getLastActiveTime(chatId: String): Long = syncStore.getLastActive(chatId).data.toLongOrZero()

    @JvmStatic
    fun joinConversation(chatId: String, conversationId: String) {
        // The caller does not wait for the join to finish, and no result is reported back.
        scope.launch {
            deliveryStore.joinConversation(chatId, conversationId)
        }
    }

    @JvmStatic
    fun refreshChat(chatId: String) {
        timeStore.reset(chatId)
        // refreshChat never passes a conversation id or startTimer, so this broadcast carries only
        // the chat id.
        sendRefreshBroadcast(chatId)
    }

    private fun sendRefreshBroadcast(chatId: String? = null, conversationId: String? = null, startTimer: Boolean = false) {
        // When neither id is given, nothing is sent. Extras are added only for the values that are
        // present.
        if (chatId != null || conversationId != null) {
            val intent = Intent("receivelivechat")
            intent.putExtra("message", "refreshchat")
            chatId?.let {
                intent.putExtra("chid", it)
            }
            conversationId?.let {
                intent.putExtra("conversation_id", it)
            }
            if (startTimer) {
                intent.putExtra("StartWaitingTimer", true)
            }
            LocalBroadcastManager.getInstance(MobilistenInitProvider.getApplication()!!).sendBroadcast(intent)
        }
    }
}
