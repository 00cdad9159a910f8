/*
 * Maps the visitor's message operations to HttpClient requests under /visitor/v2/<screenName>.
 * Writes are POSTs, and fetches are GETs whose non-null parameters become the query string. The
 * fetched lists come back parsed into MessageResponse items.
 */
package remote

import com.google.gson.reflect.TypeToken
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.messages.data.remote.responses.MessageResponse
import uploads.UploadFileType
import java.io.File

/**
 * The server's message calls: send, read receipt, the chat's rating, fetch a conversation's or all
 * messages.
 */
class MessagesRemoteDataSource {

    /**
     * A TypeToken keeps the list's element type, which a plain class literal would lose to
     * erasure.
     */
    private val messagesType = object : TypeToken<List<MessageResponse>>() {}.type

    /**
     * With files, the parameters and files go multipart, and each progress percentage is passed on
     * with messageId, so one listener can tell uploads apart. Without files no progress is
     * reported. file_type is the enum constant's name, for example Image.
     */
    suspend fun sendMessage(
        screenName: String,
        conversationId: String,
        messageId: String,
        visitorName: String?,
        visitorEmail: String?,
        text: String?,
        respondedMessage: String?,
        files: List<File>?,
        fileName: String?,
        uploadFileType: UploadFileType,
        mimeType: String?,
        onProgress: (String, Int?) -> Unit,
    ): SalesIQResponse<Unit> = HttpClient.request(
        "POST",
        "/visitor/v2/$screenName/conversations/$conversationId/messages",
        mapOf(
            "message_id" to messageId, "name" to visitorName, "email" to visitorEmail, "text" to text,
            "responded_message" to respondedMessage, "file_name" to fileName, "file_type" to uploadFileType.name,
            "mime_type" to mimeType,
        ),
        Unit::class.java,
        files,
    ) { onProgress(messageId, it) }

    suspend fun readMessage(screenName: String, chatId: String?, messageId: String?): SalesIQResponse<Unit> =
        HttpClient.request("POST", "/visitor/v2/$screenName/chats/$chatId/messages/$messageId/read", emptyMap(), Unit::class.java)

    /**
     * rating is sent as its decimal text, and a null comment leaves feedback out.
     */
    suspend fun rateChat(screenName: String, chatId: String, rating: Int, comment: String?): SalesIQResponse<Unit> =
        HttpClient.request("POST", "/visitor/v2/$screenName/chats/$chatId/feedback", mapOf("rating" to rating, "feedback" to comment), Unit::class.java)

    /**
     * Null fromTime, toTime or order are left out of the query, while limit is always sent.
     */
    suspend fun getMessages(
        screenName: String,
        conversationId: String,
        limit: Int,
        fromTime: Long?,
        toTime: Long?,
        order: String?,
    ): SalesIQResponse<List<MessageResponse>> = HttpClient.request(
        "GET",
        "/visitor/v2/$screenName/conversations/$conversationId/messages",
        mapOf("limit" to limit, "from_time" to fromTime, "to_time" to toTime, "order" to order),
        messagesType,
    )

    /**
     * zldt is the only query parameter of this call.
     */
    suspend fun getAllMessages(screenName: String, zldt: String): SalesIQResponse<List<MessageResponse>> =
        HttpClient.request("GET", "/visitor/v2/$screenName/messages", mapOf("zldt" to zldt), messagesType)
}
