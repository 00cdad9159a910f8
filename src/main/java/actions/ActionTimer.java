package actions;

import android.os.CountDownTimer;

import com.zoho.livechat.android.ClientActionRecord;
import com.zoho.livechat.android.listeners.LoaderTimerListener;

/**
 * The countdown to a pending client action's timeout. The record keeps its timer, so a row that
 * binds the record again can cancel it before it starts the rest of the countdown anew.
 */
public class ActionTimer extends CountDownTimer {

    private final ClientActionRecord record;
    private LoaderTimerListener listener;

    public ActionTimer(long millisInFuture, long countDownInterval, ClientActionRecord record) {
        super(millisInFuture, countDownInterval);
        this.record = record;
        // The record holds its running timer, so a rebound row can cancel it; a newer timer
        // replaces it here.
        record.timer = this;
    }

    public void setListener(LoaderTimerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (listener != null) {
            // Whole seconds left, rounded down: 2,999 ms left reads as 2.
            listener.onTick((int) (millisUntilFinished / 1000));
        }
    }

    @Override
    public void onFinish() {
        if (listener != null) {
            listener.onFinish(record);
        }
    }
}
