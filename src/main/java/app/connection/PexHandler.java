package app.connection;

import android.database.Cursor;

import com.zoho.livechat.android.provider.DatabaseUtility;
import com.zoho.livechat.android.utils.LiveChatUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import app.conversations.wms.WmsConversationsEventsHandler;
import conversations.ConversationsUtil;

/**
 * Takes what the live connection receives, by message type, to the chat's event handler:
 * 2 an operator's message, 12 a chat status (participants), 20 an event of a conversation (its
 * module: missed, transfer, join…), 104 a read receipt, 105 the end of a chat, 110 bot messages,
 * 30 the answer to a chat-ids request, 11 the chat's own data changed (its status), 16 the message
 * that comes with a transfer of the chat, 21 a stored message changed.
 */
public class PexHandler {

    /** Whether the connection is up. */
    boolean connected;

    private WmsConversationsEventsHandler events() {
        return WmsConversationsEventsHandler.getInstance();
    }

    /** A new session: the server is asked which stored chats are still open, and they are joined. */
    void onSessionEstablished() {
        connected = true;
        ArrayList<String> chatIds = new ArrayList<>();
        // Only chats with a visitor id are joined. Each is joined before the server is asked which
        // of them are still open.
        try (Cursor cursor = DatabaseUtility.executeRawQuery("SELECT CHATID, VISITORID FROM SIQ_CONVERSATIONS WHERE VISITORID IS NOT NULL")) {
            while (cursor.moveToNext()) {
                chatIds.add(cursor.getString(0));
                ConversationsUtil.joinConversation(cursor.getString(0), cursor.getString(1));
            }
        }
        // No request is sent when no chat is stored.
        if (!chatIds.isEmpty()) {
            // The ids go comma-joined in one request; the answer arrives as type 30.
            new ChatIdRequester().requestChatIds(String.join(",", chatIds));
        }
    }

    void onConnectionRestored() {
        connected = true;
    }

    void onConnectionResumed() {
        connected = true;
    }

    void onDisconnected() {
        connected = false;
    }

    void onMessageType2(Hashtable message) {
        events().onNewMessage(message);
    }

    void onMessageType12(Hashtable message) {
        events().onChatStatus(message);
    }

    void onMessageType20(Hashtable message) {
        events().onChatEvent(message);
    }

    void onMessageType104(Hashtable message) {
        Object read = message.get("msg");
        // The read message's id is in msg.msguid; when msg is not a table, null is passed.
        events().onMessageRead(message, read instanceof Hashtable ? LiveChatUtil.getString(((Hashtable) read).get("msguid")) : null);
    }

    void onMessageType105(Hashtable message) {
        events().onChatEnded(message);
    }

    void onMessageType110(Hashtable message) {
        // A single bot message takes the same path as a batch, for the chat named in chid.
        events().processMessageTables(Collections.<Hashtable<String, Object>>singletonList((Hashtable<String, Object>) message), null, LiveChatUtil.getString(message.get("chid")), false, false, null);
    }

    /** Type 30 lists which of the requested chats the server still has open; the others go. */
    void onOtherMessage(int mtype, Hashtable message) {
        if (mtype == 11) {
            events().onChatUpdate(message);
        } else if (mtype == 16) {
            events().onChatTransfer(message);
        } else if (mtype == 21) {
            events().onMessageUpdate(message);
        } else if (mtype == 30 && message.get("chids") instanceof List) {
            List<String> open = new ArrayList<>();
            for (Object chatId : (List<?>) message.get("chids")) {
                open.add(LiveChatUtil.getString(chatId));
            }
            ConversationsUtil.clearConversationsExcept(open);
        }
    }
}
