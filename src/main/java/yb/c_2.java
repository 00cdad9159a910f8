package yb;

/**
 * Listener of a {@link chat.widget.SecondsCountdownTimer}.
 */
public interface c_2 {
    /** A tick, with the whole seconds left. */
    void onTick(int seconds);

    /** The countdown ended. */
    void p();
}
