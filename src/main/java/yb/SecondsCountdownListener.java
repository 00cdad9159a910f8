package yb;

/**
 * Listener of a {@link chat.widget.SecondsCountdownTimer}.
 */
public interface SecondsCountdownListener {
    /** A tick, with the whole seconds left. */
    void onTick(int seconds);

    /** The countdown ended. */
    void onFinish();
}
