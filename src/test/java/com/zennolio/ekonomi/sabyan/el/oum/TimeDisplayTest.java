package com.zennolio.ekonomi.sabyan.el.oum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The time labels: TimeFormat writes them, Blinker flashes the current time while paused.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeDisplayTest {

    @Test
    public void formatsMillisecondsAsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("90:00", TimeFormat.format(5400000));
    }

    @Test
    public void blinksOnceASecondUntilStopped() {
        final int[] runs = { 0 };
        final Blinker blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        });

        blinker.start();
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(4, runs[0]);

        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(4, runs[0]);
    }
}
