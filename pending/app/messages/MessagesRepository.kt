package app.messages

import com.zoho.livechat.android.modules.conversations.data.local.ConversationDatabase
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import fb.MessageRepository
import hb.ProgressStore
import kb.toMessages
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import l9.LocalCacheHelper

class MessagesRepository {
    /**
     * Each dependency is resolved on first use, so building the repository touches no singleton
     * until a query runs.
     */
    private val config by lazy { LocalCacheHelper.getInstance() }
    private val db by lazy { ConversationDatabase.getInstance() }
    private val attachmentStore by lazy { MessageRepository.getInstance() }
    private val progressStore by lazy { ProgressStore.getInstance() }

    /**
     * Starts as an empty map, so every progress flow first emits an empty list until entries are
     * published for a message.
     */
    private val progressMapFlow by lazy { MutableStateFlow(HashMap<String, List<MessageProgress>>()) }

    /**
     * Every emission from the DAO is converted again in full, progress included, so one changed
     * row rebuilds the whole list.
     */
    fun getMessages(chatId: String): Flow<List<Message>> =
        db.messageDao().getMessages(chatId).map { it.toMessages(config, db, progressStore = progressStore) }

    fun getMessages(chatId: String, afterRowId: Long): Flow<List<Message>> =
        db.messageDao().getMessagesAfter(chatId, afterRowId).map { it.toMessages(config, db, progressStore = progressStore) }

    fun getLastMessages(chatId: String): Flow<List<Message>> =
        db.messageDao().getLastMessages(chatId).map { it.toMessages(config, db, progressStore = progressStore) }

    // Progress entries of one message; an unknown message yields an empty list
    fun getMessageDataTransferProgress(messageId: String): Flow<List<MessageProgress>> =
        progressMapFlow.map { it[messageId] ?: emptyList() }

    /**
     * Only the second element of each pair is used, joined with the default comma-and-space
     * separator.
     */
    private fun joinValues(pairs: List<Pair<Any, String>>): String = pairs.joinToString { it.second }
}
