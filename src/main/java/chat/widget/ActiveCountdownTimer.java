/*
 * A CountDownTimer that forwards every tick and the finish to its registered listeners, in the
 * order they were added. Its key goes into a static list shared by all instances, which isActive
 * queries. A key is added at construction, with duplicates skipped, and leaves the list only
 * through clearActive; finishing does not remove it.
 */
package chat.widget;

import android.os.CountDownTimer;

import java.util.ArrayList;

public class ActiveCountdownTimer extends CountDownTimer {

	ArrayList<yb.CountdownListener> listeners = new ArrayList<>();
	private static final ArrayList<String> activeIds = new ArrayList<>();

	public ActiveCountdownTimer(String key, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		if(!activeIds.contains(key))
			activeIds.add(key);
	}

	public static boolean isActive(String key) {
		return activeIds.contains(key);
	}

	public static void clearActive(String key) {
		activeIds.remove(key);
	}

	public void addListener(yb.CountdownListener listener) {
		listeners.add(listener);
	}

	@Override
	public void onFinish() {
		for(yb.CountdownListener listener : listeners) {
			listener.onFinish();
		}
	}

	@Override
	public void onTick(long millisUntilFinished) {
		for(yb.CountdownListener listener : listeners) {
			listener.onTick(millisUntilFinished);
		}
	}
}
