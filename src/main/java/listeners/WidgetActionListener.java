package listeners;

/**
 * What an answer row of the chat (a widget) hands to the chat screen.
 */
public interface WidgetActionListener {
}
