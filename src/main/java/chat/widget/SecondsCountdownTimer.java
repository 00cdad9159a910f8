package chat.widget;

import android.os.CountDownTimer;

import java.util.ArrayList;

public class SecondsCountdownTimer extends CountDownTimer {

	ArrayList<yb.c_2> listeners = new ArrayList<>();

	public SecondsCountdownTimer(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}

	public void addListener(yb.c_2 listener) {
		listeners.add(listener);
	}

	@Override
	public void onFinish() {
		for(yb.c_2 listener : listeners) {
			listener.p();
		}
	}

	@Override
	public void onTick(long millisUntilFinished) {
		for(yb.c_2 listener : listeners) {
			// Integer division truncates: 2999 ms remaining is reported as 2 seconds, and any tick
			// with under 1000 ms left reports 0.
			int seconds = (int) (millisUntilFinished / 1000);
			listener.onTick(seconds);
		}
	}
}
