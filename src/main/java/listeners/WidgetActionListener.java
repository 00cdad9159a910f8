package listeners;

import androidx.annotation.Nullable;

import com.zoho.livechat.android.modules.messages.domain.entities.Message;

/**
 * Takes the visitor's answer to a widget of a chat row (an input, a choice, a rating, a slider,
 * a time slot) and sends it as the visitor's reply.
 */
public interface WidgetActionListener {
    /**
     * displayText is the reply as the chat shows it; value is the answer itself (the same text,
     * or JSON for several values); extra is what the widget adds, such as a chosen option's id.
     */
    void onWidgetAction(String displayText, Message.MessageType type, String value, @Nullable String extra);
}
