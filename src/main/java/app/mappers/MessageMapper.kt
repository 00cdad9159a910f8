/*
 * Turns the key-value map of a message pushed over the live connection into a stored message row.
 * The chat id comes from the caller or else the map, and when no chat is given the conversation is
 * looked up by that id to fill the acknowledgement key and conversation id. Any message carrying a
 * module is stored as an info message, whatever its "type", with the module, mode and acting user
 * packed into its JSON body.
 */
package app.mappers

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.data.remote.responses.MessageResponse
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.LiveChatUtil
import common.TimeUtils
import json.GsonProvider
import java.util.Hashtable

object MessageMapper {

    /**
     * A message the live connection pushed ({"chid", "msguid", "msg", "sender", "dname", "time",
     * "meta", "isbot"}; an event of the chat adds "module", "mode" and "operation_user") as a row
     * of its chat.
     */
    fun toMessageEntity(data: Hashtable<String, Any?>, messageId: String? = null, chid: String? = null, chat: SalesIQChat? = null): MessageEntity {
        val gson = GsonProvider.getGson()
        val chatId = LiveChatUtil.getChatid(chid ?: data["chid"]?.toString()).orEmpty()
        val conversation = chat ?: LiveChatUtil.getChat(chatId)
        // A missing or non-numeric time falls back to the current time, and that one value is used
        // as both server and client time.
        val time = data["time"]?.toString()?.toLongOrNull() ?: TimeUtils.getCurrentTime()
        val module = data["module"]?.toString()
        // The acting user is read only when operation_user is a map; its id, name and image key
        // may each be null.
        val user = (data["operation_user"] as? Map<*, *>)?.let { Message.User(it["id"]?.toString(), it["name"]?.toString(), it["image_key"]?.toString()) }
        // With neither a given id nor msguid, the time becomes the id, e.g. time 1700 gives
        // "1700"; the same value is also the client message id.
        val id = messageId ?: data["msguid"]?.toString() ?: time.toString()
        // isBot is true only for a Boolean true in the map; a string "true" gives false.
        return MessageEntity(
            acknowledgementKey = conversation?.convID,
            conversationId = conversation?.visitorid,
            chatId = chatId,
            userId = data["sender"]?.toString(),
            messageType = if (module != null) Message.MessageType.InfoMessage.stringValue else data["type"]?.toString() ?: Message.MessageType.Text.stringValue,
            status = Message.Status.Sent.ordinal,
            messageId = id,
            clientMessageId = id,
            message = gson.toJson(MessageResponse.Message(data["msg"]?.toString(), module?.uppercase(), data["mode"]?.toString(), user)),
            meta = data["meta"]?.let { gson.toJson(it) },
            displayName = data["dname"]?.toString(),
            sender = data["sender"]?.toString(),
            isBot = data["isbot"] == true,
            time = MessageEntity.Time(time, time),
        )
    }
}
