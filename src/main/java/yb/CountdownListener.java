package yb;

/**
 * Listener of an {@link chat.widget.ActiveCountdownTimer}.
 */
public interface CountdownListener {
    /** A tick, with the milliseconds left. */
    void onTick(long millisUntilFinished);

    /** The countdown ended. */
    void onFinish();
}
