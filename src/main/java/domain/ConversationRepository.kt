/*
 * Declares the conversation operations as a contract with no state of its own. Every method hands
 * back its outcome wrapped in a SalesIQResult. The suspending methods must be called from a
 * coroutine, while getTime, clearJoinedConversations, getMessageText, updateLastSeen and
 * updateFormField can be called from plain code.
 */
package domain

import com.zoho.livechat.android.modules.conversations.domain.entities.LeaveMessageResponse
import infomessages.InfoMessages
import result.SalesIQResult

/**
 * The conversations: started, joined and left on the server, stored on the device.
 */
interface ConversationRepository {
    suspend fun updateConversationStatus(chatId: String?, chatStatus: Int?): SalesIQResult<Unit>

    /**
     * The ids, question and referrer may be null, but both Boolean flags must always be given.
     */
    suspend fun startConversation(convId: String?, question: String?, isTriggerMessage: Boolean, showOnBanner: Boolean, deptId: String?, visitorId: String?, referrer: String?): SalesIQResult<Unit>

    suspend fun leaveAsMissedConversation(chatId: String?, convId: String?, question: String?, dept: String?, referrer: String?): SalesIQResult<LeaveMessageResponse>

    fun getTime(chatId: String): SalesIQResult<Long>

    suspend fun joinConversation(chatId: String?, convId: String?): SalesIQResult<Unit>

    fun clearJoinedConversations(): SalesIQResult<Unit>

    suspend fun clearConversationsExcept(conversationIds: List<String>): SalesIQResult<Boolean>

    fun getMessageText(chatId: String, type: InfoMessages.MessageKind): SalesIQResult<String>

    fun updateLastSeen(chatId: String, messageTime: Long): SalesIQResult<Unit>

    fun updateFormField(chatId: String): SalesIQResult<Unit>
}
