/*
 * Runs both countdown timers on Robolectric's paused main looper, where idleFor advances the clock
 * and runs due ticks. ActiveCountdownTimer counts as active under its key from construction and
 * stays active after finishing until clearActive. SecondsCountdownTimer reports the time left as
 * whole seconds.
 */
package chat.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CountdownTimerTest {

    @Test
    public void activeTimerTellsEveryListenerAndKeepsItsKeyUntilCleared() {
        List<String> events = new ArrayList<>();
        // Runs for 3000 ms with a tick every 1000 ms.
        ActiveCountdownTimer timer = new ActiveCountdownTimer("card-1", 3000, 1000);
        for (String name : new String[]{"a", "b"}) {
            timer.addListener(new yb.CountdownListener() {
                @Override
                public void onTick(long millisUntilFinished) {
                    events.add(name + ":tick");
                }

                @Override
                public void onFinish() {
                    events.add(name + ":finish");
                }
            });
        }
        // The key is active right after construction, before start().
        assertTrue(ActiveCountdownTimer.isActive("card-1"));

        timer.start();
        // Idling 4 s moves past the 3 s end, so every tick and the finish run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertTrue(events.contains("a:tick") && events.contains("b:tick"));
        // Finish reaches a and then b, in the order the listeners were added, and no tick follows
        // it.
        assertEquals("a:finish", events.get(events.size() - 2));
        assertEquals("b:finish", events.get(events.size() - 1));
        assertTrue(ActiveCountdownTimer.isActive("card-1"));
        ActiveCountdownTimer.clearActive("card-1");
        assertFalse(ActiveCountdownTimer.isActive("card-1"));
    }

    @Test
    public void secondsTimerReportsWholeSecondsAndTheEnd() {
        List<Integer> seconds = new ArrayList<>();
        List<String> finished = new ArrayList<>();
        // Runs for 2500 ms with a tick every 1000 ms.
        SecondsCountdownTimer timer = new SecondsCountdownTimer(2500, 1000);
        timer.addListener(new yb.SecondsCountdownListener() {
            @Override
            public void onTick(int secondsLeft) {
                seconds.add(secondsLeft);
            }

            @Override
            public void onFinish() {
                finished.add("done");
            }
        });

        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        // The first two ticks read 2 and then 1: whole seconds, each below the time left.
        assertEquals(Integer.valueOf(2), seconds.get(0));
        assertEquals(Integer.valueOf(1), seconds.get(1));
        // The end is reported exactly once.
        assertEquals(1, finished.size());
    }
}
