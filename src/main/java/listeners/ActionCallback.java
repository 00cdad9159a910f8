package listeners;

import com.zoho.livechat.android.modules.messages.domain.entities.Message;

/**
 * The result of a picker screen: the reply's display text, the widget type, the picked value
 * (JSON) and an extra value.
 */
public interface ActionCallback {
    /**
     * The arguments come in the same order as WidgetActionListener.onWidgetAction: display text,
     * type, value, extra.
     */
    void onAction(String displayText, Message.MessageType type, String value, String extra);
}
