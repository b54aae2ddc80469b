/*
 * Checks TimeFormat.format on milliseconds: 65999 gives 1:05, so part seconds are dropped, and an
 * hour field appears only from one hour up.
 */
package com.evvolix.musica;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {

    @Test
    public void formatsMinutesHoursAndNothing() {
        assertEquals("1:05", TimeFormat.format(65999));
        assertEquals("59:59", TimeFormat.format(3599000));
        assertEquals("1:00:07", TimeFormat.format(3607000));
        assertEquals("0:00", TimeFormat.format(0));
    }
}
