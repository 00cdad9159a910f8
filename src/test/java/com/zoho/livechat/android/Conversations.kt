package com.zoho.livechat.android

import app.conversations.ConversationsRepository
import app.messages.MessagesRepository
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.DatabaseUtility
import com.zoho.livechat.android.utils.ChatHelper
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.runBlocking

/**
 * Starts the process and a conversation with the key, as the chat screen's first message does;
 * its chat id.
 */
fun ServerRule.startedChat(key: String): String {
    val application = start()
    ChatHelper.clearPendingConversation()
    // The pending chat under "temp_chid" holds the question that startConversation sends. The id
    // returned is the server's chat id.
    DatabaseUtility.syncConversation(SalesIQChat(key, "temp_chid", 0))
    runBlocking {
        MessagesRepository.getInstance(application).saveMessage(
            Message(acknowledgementKey = key, chatId = "temp_chid", id = "q1", messageType = Message.MessageType.Question, message = "Hi", serverTime = 1), false)
        ConversationsRepository.getInstance(application).startConversation(key, key, false, false, null, null, null)
    }
    return server.getConversation(key).chatId
}

/** A started conversation that the stand-in's operator picks up, so the chat is in progress; its chat id. */
fun ServerRule.pickedUpChat(key: String): String {
    val chatId = startedChat(key)
    server.acceptChat(chatId, "operator-1", "Olga")
    // Acceptance arrives from another thread, so this waits for the stored chat to reach status 2.
    Host.waitFor { LiveChatUtil.getChat(chatId)?.status == 2 }
    return chatId
}
