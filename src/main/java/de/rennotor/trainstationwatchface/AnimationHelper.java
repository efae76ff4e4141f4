/*
 * Turns a calendar time into rotation angles in degrees for the hour, minute and second hands of a
 * watch face. Callers set the time with updateTime, which calls calcValues, and then read the
 * cached angles through the getters. The second hand advances in 950 ms steps, so it finishes the
 * dial early and rests at zero for the last secondDelay seconds. The minute hand gets a decaying
 * swing offset during the first two seconds of each minute.
 */
package de.rennotor.trainstationwatchface;

import java.util.Calendar;

public class AnimationHelper {
    private static final String TAG = "AnimationHelper";
    private final float rootThree = (float)Math.sqrt(3);
    /**
     * Seconds at the end of each minute when the second hand rests at zero. With 3, the sweep must
     * finish by 57 s.
     */
    private float secondDelay = 3;
    private final Calendar calendar;
    private float hourRotation, minuteRotation, minuteRotatationOffset, secondRotation, milliSecondRotation;

    public AnimationHelper() {
        this.calendar = Calendar.getInstance();
    }

    public AnimationHelper( Calendar calendar) {
        this.calendar = calendar;
    }

    public void updateTime( long time) {
        this.calendar.setTimeInMillis(time);
        calcValues();
    }

    public void updateTime() {
        this.calendar.setTimeInMillis(System.currentTimeMillis());
        calcValues();
    }

    public void calcValues() {
        int cs = calendar.get(Calendar.SECOND);
        int cms = calendar.get( Calendar.MILLISECOND);

        float realTime = cs +  cms /1000.0f;
        minuteRotation = calendar.get( Calendar.MINUTE) * 6.0f;
        float p = calendar.get(Calendar.MINUTE) / 2.0f;
        int h = calendar.get(Calendar.HOUR);
        // Calendar.HOUR runs 0 to 11, and each minute adds half a degree, so 3:30 gives 3*30 + 15
        // = 105 degrees.
        hourRotation = h * 30 + p;
        // During the delay, the second angles rest at zero.
        if( realTime >= 60 - secondDelay) {
            secondRotation = 0;
            milliSecondRotation = 0;
        } else {
            int cTimeMS = cs * 1000 + cms;
            // Sixty steps of 950 ms span 57000 ms, which fills the window before the delay. For
            // example, 10500 ms is step 11, or 66 degrees.
            int tmpTimeMS = cTimeMS / 950;
            secondRotation = tmpTimeMS * 6.0f;
            // eased movement of the second hand within each 950 ms step
            float x = cTimeMS - tmpTimeMS * 950 - 475.0f;
            float y = 475.0f;
            double msAngel = Math.atan( x / y * rootThree);
            // The atan of x/475·√3 spans −π/3 to π/3, so the result runs from 0 to 6 degrees,
            // easing in and out across one step.
            milliSecondRotation = 6 * ((float) (msAngel * 3 / Math.PI / 2.0 + 0.5));
            if( cTimeMS < 2000) {
                // damped swing of the minute hand during the first two seconds
                double d = cTimeMS / 500.0f + 1.0f;
                // d runs from 1 to 5. At 0 ms the offset is sin(1)·−1.2·6 ≈ −6.06 degrees, and it
                // shrinks as 1/d³.
                minuteRotatationOffset = (float) (Math.sin(Math.pow(d, 3)) * -1.2 * (1.0 / Math.pow(d, 3)) * 6.0);
            } else {
                minuteRotatationOffset = 0;
            }
        }
    }

    public float getHourRotation() {
        return hourRotation;
    }

    public float getMinuteRotation() {
        return minuteRotation;
    }

    public float getMinuteRotatationOffset() {
        return minuteRotatationOffset;
    }

    public float getSecondRotation() {
        return secondRotation;
    }

    public float getMilliSecondRotation() {
        return milliSecondRotation;
    }

    /**
     * Whole-second angle read straight from the calendar, with no stepping, delay or easing.
     */
    public float getSimpleSecondsRotation() {
        return calendar.get( Calendar.SECOND) * 6;
    }

    public float getSimpleMinutesRotation() {
        return calendar.get( Calendar.MINUTE) * 6;
    }
}
