/*
 * Checks AnimationHelper's hand angles by feeding times of day through updateTime on one shared
 * instance and reading each rotation getter afterwards. A GMT calendar makes the millisecond value
 * equal to the wall time shown.
 */
package de.rennotor.trainstationwatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;

public class AnimationHelperTest {
    private final AnimationHelper helper = new AnimationHelper(Calendar.getInstance(TimeZone.getTimeZone("GMT")));

    private AnimationHelper at(int hour, int minute, int millisOfMinute) {
        // Milliseconds since midnight: 3:30 plus 9 500 ms is 3×3 600 000 + 30×60 000 + 9 500.
        helper.updateTime(hour * 3_600_000L + minute * 60_000L + millisOfMinute);
        return helper;
    }

    @Test
    public void theSecondHandSweepsSixtyEasedStepsOf950MillisAndRestsAtZeroForThreeSeconds() {
        // 9 500 / 950 = 10 whole steps of 6 degrees.
        assertEquals(60, at(3, 30, 9_500).getSecondRotation(), 0);
        assertEquals(0, helper.getMilliSecondRotation(), 1e-4);
        assertEquals("half a step in", 3, at(3, 30, 9_500 + 475).getMilliSecondRotation(), 1e-4);
        assertTrue("eased: slow at first", at(3, 30, 9_500 + 237).getMilliSecondRotation() < 1);
        assertTrue("eased: slow at last", at(3, 30, 9_500 + 713).getMilliSecondRotation() > 5);
        // 56 999 / 950 is just under 60, so step 59 gives 354 degrees; from 57 000 = 60×950
        // onwards the hand rests at 0.
        assertEquals(354, at(3, 30, 56_999).getSecondRotation(), 0);
        assertEquals(0, at(3, 30, 57_000).getSecondRotation() + helper.getMilliSecondRotation(), 0);
        assertEquals(0, at(3, 30, 59_999).getSecondRotation() + helper.getMilliSecondRotation(), 0);
        assertEquals("ticking", 354, helper.getSimpleSecondsRotation(), 0);
        // A fresh instance, so its very first update lands in the rest. 12 minutes give 72 degrees
        // for the minute hand, and 4×30 + 12×0.5 = 126 for the hour hand.
        AnimationHelper startedInTheRest = new AnimationHelper(Calendar.getInstance(TimeZone.getTimeZone("GMT")));
        startedInTheRest.updateTime(4 * 3_600_000L + 12 * 60_000L + 58_000);
        assertEquals(0, startedInTheRest.getSecondRotation() + startedInTheRest.getMilliSecondRotation(), 0);
        assertEquals("started in the rest", 72, startedInTheRest.getMinuteRotation(), 0);
        assertEquals(126, startedInTheRest.getHourRotation(), 0);
    }

    @Test
    public void theMinuteHandSwingsOnlyInTheFirstTwoSecondsAndTheHourHandFollowsTheMinutes() {
        assertTrue(Math.abs(at(3, 30, 300).getMinuteRotatationOffset()) > 0.1);
        assertEquals(180, helper.getMinuteRotation(), 0);
        assertEquals(0, at(3, 30, 2_000).getMinuteRotatationOffset(), 0);
        // 3×30 + 30×0.5 = 105.
        assertEquals(105, helper.getHourRotation(), 0);
        assertEquals(180, helper.getSimpleMinutesRotation(), 0);
        // 23:59 wraps to 11 on the dial: 11×30 + 59×0.5 = 359.5.
        assertEquals(359.5, at(23, 59, 5_000).getHourRotation(), 0);
    }
}
