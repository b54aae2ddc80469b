/*
 * Checks that two start calls on BlinkController run a single tick chain, giving two ticks in the
 * first second, and that stop ends ticking, with the count unchanged over the next two seconds.
 */
package com.evvolix.musica;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BlinkControllerTest {

    private int ticks;

    @Test
    public void startTwiceTicksOnceAndStopEndsTicking() {
        BlinkController blink = new BlinkController(new Runnable() {
            @Override
            public void run() {
                ticks++;
            }
        });
        blink.start();
        blink.start();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, ticks);

        blink.stop();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(2, ticks);
    }
}
