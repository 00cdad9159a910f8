package yb;

/**
 * Listener of an {@link chat.widget.ActiveCountdownTimer}.
 */
public interface b_2 {
    /** A tick, with the milliseconds left. */
    void l(long millisUntilFinished);

    /** The countdown ended. */
    void o();
}
