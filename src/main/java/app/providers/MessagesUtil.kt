package app.providers

import android.app.Application
import app.messages.MessagesRepository
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.DepartmentUtil
import form.FormField
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import common.TimeUtils
import services.MessageSender
import services.ServiceA
import services.ServiceC
import services.ServiceD
import services.ServiceF
import services.ServiceH
import services.ServiceI
import services.ServiceJ
import services.ServiceK
import services.ServiceL
import services.ServiceM
import services.ServiceP
import services.ServiceQ
import services.ServiceR
import services.ServiceS
import services.ServiceT
import services.ServiceU
import services.ServiceV
import services.ServiceW
import services.ServiceX

/**
 * The messages module: its context, its services, and the message calls of the Java code (they
 * block the calling thread until done).
 */
object MessagesUtil {
    val serviceContext: Application
        get() = MobilistenInitProvider.getApplication()

    /**
     * Each service is built once, on first use, by its provider; the default lock of lazy makes
     * concurrent first uses share one instance.
     */
    val messageSender: MessageSender by lazy(MessageSenderProvider)
    val serviceA: ServiceA by lazy(ServiceAProvider)
    val serviceC: ServiceC by lazy(ServiceCProvider)
    val serviceD: ServiceD by lazy(ServiceDProvider)
    val serviceF: ServiceF by lazy(ServiceFProvider)
    val serviceH: ServiceH by lazy(ServiceHProvider)
    val serviceI: ServiceI by lazy(ServiceIProvider)
    val serviceJ: ServiceJ by lazy(ServiceJProvider)
    val serviceK: ServiceK by lazy(ServiceKProvider)
    val serviceL: ServiceL by lazy(ServiceLProvider)
    val serviceM: ServiceM by lazy(ServiceMProvider)
    val serviceP: ServiceP by lazy(ServicePProvider)
    val serviceQ: ServiceQ by lazy(ServiceQProvider)
    val serviceR: ServiceR by lazy(ServiceRProvider)
    val serviceS: ServiceS by lazy(ServiceSProvider)
    val serviceT: ServiceT by lazy(ServiceTProvider)
    val serviceU: ServiceU by lazy(ServiceUProvider)
    val serviceV: ServiceV by lazy(ServiceVProvider)
    val serviceW: ServiceW by lazy(ServiceWProvider)
    val serviceX: ServiceX by lazy(ServiceXProvider)

    /**
     * Looked up on each access rather than held, so every call asks MessagesRepository for its
     * instance with the current context.
     */
    private val repository: MessagesRepository
        get() = MessagesRepository.getInstance(serviceContext)

    /**
     * These calls wrap suspend functions in runBlocking, so the calling thread waits until the
     * repository is done; on the main thread the UI stalls for the whole call.
     */
    @JvmStatic
    fun updateMessageStatus(chatId: String, messageId: String, status: Message.Status) {
        runBlocking { repository.updateMessageSyncStatus(chatId, messageId, status) }
    }

    /** The conversation's last message, found by its acknowledgement key, else by the chat id. */
    @JvmStatic
    fun getLastMessage(acknowledgementKey: String?, chatId: String?): Message? =
        runBlocking { repository.getLastMessage(acknowledgementKey, chatId, null).data }

    @JvmStatic
    fun saveMessage(message: Message, setNotSynced: Boolean) {
        runBlocking { repository.saveMessage(message, setNotSynced) }
    }

    /** The visitor's rating of the chat and its comment, kept on its latest feedback card and sent to the server. */
    @JvmStatic
    fun rateChat(chatId: String, rating: Int, comment: String?) {
        runBlocking {
            // first() takes the flow's current list and the card is its last element; without any
            // feedback card the rating is neither stored nor sent to the server.
            val card = repository.getMessagesFlowByType(null, chatId, Message.MessageType.Feedback).data?.first()?.lastOrNull() ?: return@runBlocking
            // A card without an attachment gets an empty one, so the rating is still kept; the
            // feedback time is the time of rating.
            val attachment = (card.attachment ?: Message.Attachment()).copy(rating = rating, ratingMessage = comment, feedbackTime = TimeUtils.getCurrentTime())
            repository.updateFeedbackMessage(card.copy(attachment = attachment))
            repository.rateChat(chatId, rating, comment)
        }
    }

    /** A message of the chat, sent at the time, whose id is that time. */
    @JvmStatic
    fun createMessage(
        chat: SalesIQChat,
        text: String?,
        time: Long,
        senderId: String?,
        senderName: String?,
        comment: String?,
        type: Message.MessageType,
        status: Message.Status,
        messageStringResourceId: Int?,
    ): Message = Message(
        acknowledgementKey = chat.convID,
        conversationId = chat.visitorid,
        chatId = chat.chid,
        id = time.toString(),
        messageType = type,
        status = status,
        message = text,
        comment = comment?.ifEmpty { null },
        sender = senderId,
        displayName = senderName,
        isRead = false,
        serverTime = time,
        clientTime = time,
        messageStringResourceId = messageStringResourceId,
    )

    /** The input row of a form question: a department choice, or a name, e-mail or phone field. */
    @JvmStatic
    fun createFormMeta(formData: FormField.FormData?): Message.Meta? {
        // Returns null for no form data and for any other field type; a department field wins over
        // the type.
        val type = when {
            formData == null -> return null
            formData.getDepartmentField() != null -> Message.MessageType.WidgetSingleSelection
            formData.getType() == "name" -> Message.MessageType.WidgetInputName
            formData.getType() == "email" -> Message.MessageType.WidgetInputEmail
            formData.getType() == "phone" -> Message.MessageType.WidgetInputTelephone
            else -> return null
        }
        // Each department is an option by its name, whose id goes with the visitor's choice.
        val options = JsonArray().apply {
            DepartmentUtil.getDepartments(false, null).forEach { add(JsonObject().apply { addProperty("id", it.id); addProperty("text", it.name) }) }
        }
        // Only the single-selection card carries the department options; the input cards get null
        // options.
        return Message.Meta(
            inputCard = Message.Meta.InputCard(type = type, options = if (type == Message.MessageType.WidgetSingleSelection) options else null),
        )
    }

    @JvmStatic
    fun getMessage(chatId: String, messageId: String): Message? =
        runBlocking { repository.getMessage(chatId, messageId, null).data }

    /** Stores where the message's file is on the device. */
    @JvmStatic
    fun updateMessageExtras(chatId: String, messageId: String, extras: Message.Extras?) {
        runBlocking { repository.updateMessageExtras(chatId, messageId, extras) }
    }

    /** Sends a failed message again; true when the server took it. */
    @JvmStatic
    fun retrySendingMessage(chatId: String, messageId: String): Boolean =
        runBlocking { repository.retrySendingMessage(chatId, messageId).isSuccess }
}
