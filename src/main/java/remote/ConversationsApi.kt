/*
 * Builds the visitor-side conversation requests and hands them to HttpClient. HttpClient drops
 * null parameters, form-encodes the rest and parses the answer into a SalesIQResponse. Each method
 * is a POST under /visitor/v2/<screenName>/conversations. Starting a conversation and leaving a
 * message return a ConversationResponse, while joining and ending carry no data. Boolean flags
 * travel as the text true or false.
 */
package remote

import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.conversations.data.remote.entities.ConversationResponse

/**
 * The server's conversation calls: start, leave a message, join, end.
 */
class ConversationsApi {

    /**
     * acknowledgement_key is acknowledgementKey when given, otherwise questionKey, and is left out
     * when both are null. Every other nullable argument that is null is omitted from the request
     * rather than sent empty. The non-null arguments, such as question, messageId and the three
     * flags, are always sent.
     */
    suspend fun startConversation(
        screenName: String,
        appId: String,
        visitorWmsId: String,
        question: String,
        acknowledgementKey: String?,
        messageId: String,
        questionKey: String?,
        isLoggerEnabled: Boolean,
        isTriggerMessage: Boolean,
        showOnBanner: Boolean,
        sessionId: String?,
        language: String?,
        timeZone: String?,
        visitorName: String?,
        visitorEmail: String?,
        visitorPhone: String?,
        attenderId: String?,
        departmentId: String?,
        pageTitle: String?,
        pageUrl: String?,
        referrer: String?,
        customInfo: String?,
        chatConfig: String?,
    ): SalesIQResponse<ConversationResponse> = HttpClient.request(
        "POST",
        "/visitor/v2/$screenName/conversations",
        mapOf(
            "app_id" to appId, "visitor_id" to visitorWmsId, "question" to question,
            "acknowledgement_key" to (acknowledgementKey ?: questionKey), "message_id" to messageId,
            "logger_enabled" to isLoggerEnabled, "trigger" to isTriggerMessage, "show_on_banner" to showOnBanner,
            "session_id" to sessionId, "language" to language, "timezone" to timeZone, "name" to visitorName,
            "email" to visitorEmail, "phone" to visitorPhone, "attender_id" to attenderId, "department_id" to departmentId,
            "page_title" to pageTitle, "page_url" to pageUrl, "referrer" to referrer, "custom_info" to customInfo,
            "chat_config" to chatConfig,
        ),
        ConversationResponse::class.java,
    )

    /**
     * Posts to the leavemessage path with the visitor's contact details and question. Unlike
     * startConversation, acknowledgementKey has no fallback here, so a null key is simply not
     * sent.
     */
    suspend fun leaveMessage(
        screenName: String,
        messageId: String,
        visitorWmsId: String,
        visitorName: String?,
        visitorEmail: String?,
        visitorPhone: String?,
        language: String?,
        timeZone: String?,
        referrer: String?,
        customInfo: String?,
        departmentId: String?,
        question: String?,
        acknowledgementKey: String?,
    ): SalesIQResponse<ConversationResponse> = HttpClient.request(
        "POST",
        "/visitor/v2/$screenName/conversations/leavemessage",
        mapOf(
            "message_id" to messageId, "visitor_id" to visitorWmsId, "name" to visitorName, "email" to visitorEmail,
            "phone" to visitorPhone, "language" to language, "timezone" to timeZone, "referrer" to referrer,
            "custom_info" to customInfo, "department_id" to departmentId, "question" to question,
            "acknowledgement_key" to acknowledgementKey,
        ),
        ConversationResponse::class.java,
    )

    /**
     * convId goes into the path as given. Because the type is Unit, a successful answer carries
     * null data.
     */
    suspend fun join(screenName: String, convId: String?, sessionId: String, visitorWmsId: String): SalesIQResponse<Unit> =
        HttpClient.request(
            "POST",
            "/visitor/v2/$screenName/conversations/$convId/join",
            mapOf("session_id" to sessionId, "visitor_id" to visitorWmsId),
            Unit::class.java,
        )

    /**
     * Like join, a success carries no data, and only the visitor id goes in the body.
     */
    suspend fun endConversation(screenName: String, convId: String?, visitorWmsId: String): SalesIQResponse<Unit> =
        HttpClient.request(
            "POST",
            "/visitor/v2/$screenName/conversations/$convId/end",
            mapOf("visitor_id" to visitorWmsId),
            Unit::class.java,
        )
}
