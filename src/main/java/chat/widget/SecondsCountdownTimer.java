/*
 * A CountDownTimer that forwards ticks and the finish to its listeners, reporting the remaining
 * time as whole seconds rather than milliseconds.
 */
package chat.widget;

import android.os.CountDownTimer;

import java.util.ArrayList;

public class SecondsCountdownTimer extends CountDownTimer {

	ArrayList<yb.SecondsCountdownListener> listeners = new ArrayList<>();

	public SecondsCountdownTimer(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}

	public void addListener(yb.SecondsCountdownListener listener) {
		listeners.add(listener);
	}

	@Override
	public void onFinish() {
		for(yb.SecondsCountdownListener listener : listeners) {
			listener.onFinish();
		}
	}

	@Override
	public void onTick(long millisUntilFinished) {
		for(yb.SecondsCountdownListener listener : listeners) {
			// Integer division truncates: 2999 ms reports 2, and anything under 1000 ms reports 0.
			int seconds = (int) (millisUntilFinished / 1000);
			listener.onTick(seconds);
		}
	}
}
