package de.rennotor.trainstationwatchface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Analog watch face drawn on a canvas, with settings read from the default shared preferences.
 */
public class TrainStationWatchFace extends CanvasWatchFaceService {
    private static final Typeface NORMAL_TYPEFACE = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);

    /**
     * Update rate in milliseconds for interactive mode. The smoothly moving second hand is
     * redrawn roughly 30 times a second.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = 33;

    /**
     * Handler message id for updating the time periodically in interactive mode.
     */
    private static final int MSG_UPDATE_TIME = 0;

    private static final String TAG = "TrainStationWatchFace";

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * Drives the interactive redraw loop. It holds the engine only weakly, so a queued message
     * does not keep a destroyed engine alive; once the engine is collected, messages are dropped.
     */
    private static class EngineHandler extends Handler {
        private final WeakReference<TrainStationWatchFace.Engine> mWeakReference;

        public EngineHandler(TrainStationWatchFace.Engine reference) {
            mWeakReference = new WeakReference<>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            TrainStationWatchFace.Engine engine = mWeakReference.get();
            if (engine != null) {
                switch (msg.what) {
                    case MSG_UPDATE_TIME:
                        engine.handleUpdateTimeMessage();
                        break;
                }
            }
        }
    }

    /**
     * All dimension fields start as raw resource pixel sizes and are rescaled to the screen in
     * onSurfaceChanged. Paints are created once and then restyled in place by
     * updateWatchHandStyle.
     */
    private class Engine extends CanvasWatchFaceService.Engine {

        /**
         * These raw values are only used by initializeWatchFace in onCreate, before the surface
         * size is known.
         */
        private float strokeWidthHour = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.HOUR_STROKE_WIDTH);
        private float strokeWidthMinute = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.MINUTE_STROKE_WIDTH);
        private float strokeWidthSecondLower = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.SECOND_LOWER_STROKE_WIDTH);
        private float strokeWidthSecondCircle = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.SECOND_CIRCLE_STROKE_WIDTH);
        private float strokeWidthSecondUpper = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.SECOND_UPPER_STROKE_WIDTH);
        private float strokeWidthLogoBorder = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.STROKE_WIDTH_LOGO_BORDER);
        private float logoTextSize = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.LOGO_TEXT_SIZE);
        private float strokeWidthBigTicks = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.BIG_TICK_STROKE_WIDTH);
        private float strokeWidthSmallTicks = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.SMALL_TICK_STROKE_WIDTH);
        private float radiusCenterCircle = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.CENTER_GAP_AND_CIRCLE_RADIUS);
        private int radiusShadow = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.SHADOW_RADIUS);
        private int watchHandShadowColor;

        private Paint backGroundPaint;
        private Paint hourPaint;
        private Paint minutePaint;
        private Paint secondLowerPaint;
        private Paint secondCirclePaint;
        private Paint secondUpperPaint;
        private Paint bigTickPaint;
        private Paint smallTickPaint;
        private Paint circlePaint;
        private Paint logoTextPaint;
        private Paint logoBorderPaint;

        private boolean mAmbient;
        private boolean showAnimation;
        private boolean showLogo;
        private boolean addDelay;
        private boolean showShadows;

        private int primaryColor;
        private int backgroundColor;
        private int primaryHighlightColor;
        private int ambientColor;

        private float centerX;
        private float centerY;
        private float secondHandLength;
        private float minuteHandLength;
        private float hourHandLength;

        private Calendar mCalendar;

        private final Handler mUpdateTimeHandler = new EngineHandler(this);
        /**
         * A time zone change while visible re-zones the calendar and redraws at once.
         */
        private final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mCalendar.setTimeZone(TimeZone.getDefault());
                invalidate();
            }
        };
        /**
         * Guards both directions, because Android throws when unregistering a receiver that is not
         * registered.
         */
        private boolean registeredTimeZoneReceiver = false;
        private String initials = "FB";
        float textX, textY, logoCenterX, logoCenterY, borderLeft, borderRight, borderTop, borderBottom;
        private Rect r;
        Path border;
        private AnimationHelper animationHelper;

        @Override
        public void onCreate(SurfaceHolder holder) {
            Log.d(TAG, "onCreate: ");
            super.onCreate(holder);

            setWatchFaceStyle(new WatchFaceStyle.Builder(TrainStationWatchFace.this)
                    .setAcceptsTapEvents(false)
                    .setHideNotificationIndicator(true)
                    .setShowUnreadCountIndicator(false)
                    .setStatusBarGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                    .build());

            // The same Calendar instance is passed to AnimationHelper and updated in onDraw.
            mCalendar = Calendar.getInstance();
            animationHelper = new AnimationHelper(mCalendar);
            r = new Rect();
            // Preferences must be read before initializeWatchFace, which takes the colors and
            // shadow flag from them.
            readSharedPrefs();
            initializeWatchFace();
        }

        private void initializeWatchFace() {
            Log.d(TAG, "initializeWatchFace: ");
            float shadowRadius;
            watchHandShadowColor = Color.BLACK;

            // A shadow radius of 0 makes setShadowLayer remove the shadow rather than draw an
            // empty one.
            if (showShadows) {
                shadowRadius = radiusShadow;
            } else {
                shadowRadius = 0;
            }

            backGroundPaint = new Paint();
            backGroundPaint.setColor(backgroundColor);
            backGroundPaint.setAntiAlias(true);

            hourPaint = new Paint();
            hourPaint.setColor(primaryColor);
            hourPaint.setStrokeWidth(strokeWidthHour);
            hourPaint.setAntiAlias(true);
            hourPaint.setStrokeCap(Paint.Cap.SQUARE);
            hourPaint.setStyle(Paint.Style.FILL);
            hourPaint.setShadowLayer(shadowRadius, 0, 0, watchHandShadowColor);

            minutePaint = new Paint();
            minutePaint.setColor(primaryColor);
            minutePaint.setStrokeWidth(strokeWidthMinute);
            minutePaint.setAntiAlias(true);
            minutePaint.setStrokeCap(Paint.Cap.SQUARE);
            minutePaint.setStyle(Paint.Style.FILL);
            minutePaint.setShadowLayer(shadowRadius, 0, 0, watchHandShadowColor);

            secondLowerPaint = new Paint();
            secondLowerPaint.setColor(primaryHighlightColor);
            secondLowerPaint.setStrokeWidth(strokeWidthSecondLower);
            secondLowerPaint.setAntiAlias(true);
            secondLowerPaint.setStyle(Paint.Style.FILL);
            secondLowerPaint.setStrokeCap(Paint.Cap.SQUARE);
            secondLowerPaint.setShadowLayer(shadowRadius, 0, 0, watchHandShadowColor);

            secondCirclePaint = new Paint();
            secondCirclePaint.setColor(primaryHighlightColor);
            secondCirclePaint.setStrokeWidth(strokeWidthSecondCircle);
            secondCirclePaint.setAntiAlias(true);
            secondCirclePaint.setStrokeCap(Paint.Cap.SQUARE);
            secondCirclePaint.setStyle(Paint.Style.STROKE);
            secondCirclePaint.setShadowLayer(shadowRadius, 0, 0, watchHandShadowColor);

            secondUpperPaint = new Paint();
            secondUpperPaint.setColor(primaryHighlightColor);
            secondUpperPaint.setStrokeWidth(strokeWidthSecondUpper);
            secondUpperPaint.setAntiAlias(true);
            secondUpperPaint.setStyle(Paint.Style.FILL);
            secondUpperPaint.setStrokeCap(Paint.Cap.SQUARE);
            secondUpperPaint.setShadowLayer(shadowRadius, 0, 0, watchHandShadowColor);

            bigTickPaint = new Paint();
            bigTickPaint.setColor(primaryColor);
            bigTickPaint.setStrokeWidth(strokeWidthBigTicks);
            bigTickPaint.setAntiAlias(true);
            bigTickPaint.setStyle(Paint.Style.FILL);

            smallTickPaint = new Paint();
            smallTickPaint.setColor(primaryColor);
            smallTickPaint.setStrokeWidth(strokeWidthSmallTicks);
            smallTickPaint.setAntiAlias(true);
            smallTickPaint.setStyle(Paint.Style.FILL);

            circlePaint = new Paint();
            circlePaint.setColor(primaryColor);
            circlePaint.setStrokeWidth(strokeWidthMinute);
            circlePaint.setAntiAlias(true);
            circlePaint.setStyle(Paint.Style.FILL);
            circlePaint.setShadowLayer(shadowRadius, 0, 0, watchHandShadowColor);

            logoBorderPaint = new Paint();
            logoBorderPaint.setColor(primaryHighlightColor);
            logoBorderPaint.setStrokeWidth(strokeWidthLogoBorder);
            logoBorderPaint.setAntiAlias(true);
            logoBorderPaint.setStyle(Paint.Style.STROKE);

            logoTextPaint = new Paint();
            logoTextPaint.setAntiAlias(true);
            logoTextPaint.setColor(primaryHighlightColor);
            logoTextPaint.setTypeface(TrainStationWatchFace.NORMAL_TYPEFACE);
            logoTextPaint.setTextSize(logoTextSize);
        }

        @Override
        public void onDestroy() {
            Log.d(TAG, "onDestroy: ");
            // Drops any pending redraw so the loop stops with the engine.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            super.onDestroy();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            Log.d(TAG, "onPropertiesChanged: ");

            // Colors, flags and initials are reread here, but the logo text bounds and border path
            // are computed only in onSurfaceChanged and are not touched here.
            readSharedPrefs();
            updateWatchHandStyle();
        }

        /**
         * Defaults apply when a key has never been written: animation and logo on, delay and
         * shadows off, black hands, red highlight, white dial and grey ambient color.
         */
        private void readSharedPrefs() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                    getApplicationContext());

            showAnimation = prefs.getBoolean("settings_show_animation", true);
            showLogo = prefs.getBoolean("settings_show_logo", true);
            addDelay = prefs.getBoolean("settings_add_delay", false);
            showShadows = prefs.getBoolean("settings_show_shadows", false);

            primaryColor = prefs.getInt("settings_primary_color_value", 0xff000000);
            primaryHighlightColor = prefs.getInt("settings_primary_highlight_color_value", 0xffff0000);
            backgroundColor = prefs.getInt("settings_background_color_value", 0xffffffff);
            ambientColor = prefs.getInt("settings_ambient_color_value", 0xff888888);

            initials = prefs.getString("settings_custom_logo_text", "FB");

            // An empty logo text falls back to the default initials.
            if (initials.equals("")) {
                initials = "FB";
            }

            // Only the first two characters are kept and uppercased. A single character is kept as
            // is and not uppercased.
            if (initials.length() >= 2) {
                initials = initials.substring(0, 2).toUpperCase();
            }
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            mAmbient = inAmbientMode;
            // Style is switched before updateTimer, so the first frame after the change already
            // uses the new paints.
            updateWatchHandStyle();
            updateTimer();
        }

        /**
         * Applies either the ambient or the interactive look to all paints. The interactive branch
         * must restore everything the ambient branch changes.
         */
        private void updateWatchHandStyle() {
            float shadowRadius;

            // Text size and border width are reapplied in both modes because updateDimensions may
            // have rescaled them since the paints were built.
            logoTextPaint.setTextSize(logoTextSize);
            logoBorderPaint.setStrokeWidth(strokeWidthLogoBorder);
            Log.d(TAG, "updateWatchHandStyle: logoTextSize " + logoTextSize);
            // Ambient look: half stroke widths, ambient color on black, no anti-aliasing and no
            // shadows. Second hand paints and small ticks keep their settings, because neither is
            // drawn in ambient mode.
            if (isInAmbientMode()) {
                Log.d(TAG, "updateWatchHandStyle: (ambient)");
                hourPaint.setStrokeWidth(strokeWidthHour * 0.5f);
                minutePaint.setStrokeWidth(strokeWidthMinute * 0.5f);
                bigTickPaint.setStrokeWidth(strokeWidthBigTicks * 0.5f);

                circlePaint.setStrokeWidth(strokeWidthMinute * 0.5f);

                hourPaint.setColor(ambientColor);
                minutePaint.setColor(ambientColor);
                bigTickPaint.setColor(ambientColor);
                circlePaint.setColor(ambientColor);
                logoTextPaint.setColor(ambientColor);
                logoBorderPaint.setColor(ambientColor);
                backGroundPaint.setColor(Color.BLACK);

                hourPaint.setAntiAlias(false);
                minutePaint.setAntiAlias(false);
                bigTickPaint.setAntiAlias(false);
                circlePaint.setAntiAlias(false);
                logoTextPaint.setAntiAlias(false);
                logoBorderPaint.setAntiAlias(false);
                backGroundPaint.setAntiAlias(false);

                hourPaint.clearShadowLayer();
                minutePaint.clearShadowLayer();
                circlePaint.clearShadowLayer();
                secondLowerPaint.clearShadowLayer();
                secondCirclePaint.clearShadowLayer();
                secondUpperPaint.clearShadowLayer();

            } else {
                Log.d(TAG, "updateWatchHandStyle: (not ambient)");
                hourPaint.setStrokeWidth(strokeWidthHour);
                minutePaint.setStrokeWidth(strokeWidthMinute);
                bigTickPaint.setStrokeWidth(strokeWidthBigTicks);
                smallTickPaint.setStrokeWidth(strokeWidthSmallTicks);

                secondLowerPaint.setStrokeWidth(strokeWidthSecondLower);
                secondCirclePaint.setStrokeWidth(strokeWidthSecondCircle);
                secondUpperPaint.setStrokeWidth(strokeWidthSecondUpper);

                circlePaint.setStrokeWidth(strokeWidthMinute);

                hourPaint.setColor(primaryColor);
                minutePaint.setColor(primaryColor);
                secondLowerPaint.setColor(primaryHighlightColor);
                secondCirclePaint.setColor(primaryHighlightColor);
                secondUpperPaint.setColor(primaryHighlightColor);
                bigTickPaint.setColor(primaryColor);
                smallTickPaint.setColor(primaryColor);
                circlePaint.setColor(primaryColor);
                logoTextPaint.setColor(primaryHighlightColor);
                logoBorderPaint.setColor(primaryHighlightColor);
                backGroundPaint.setColor(backgroundColor);

                hourPaint.setAntiAlias(true);
                minutePaint.setAntiAlias(true);
                secondLowerPaint.setAntiAlias(true);
                secondCirclePaint.setAntiAlias(true);
                secondUpperPaint.setAntiAlias(true);
                bigTickPaint.setAntiAlias(true);
                smallTickPaint.setAntiAlias(true);
                circlePaint.setAntiAlias(true);
                logoTextPaint.setAntiAlias(true);
                logoBorderPaint.setAntiAlias(true);
                backGroundPaint.setAntiAlias(true);

                if (showShadows) {
                    shadowRadius = radiusShadow;
                } else {
                    shadowRadius = 0;
                }

                // Also restores the shadows cleared by the ambient branch, or removes them when
                // shadows are off.
                hourPaint.setShadowLayer(shadowRadius, 0, 0, watchHandShadowColor);
                minutePaint.setShadowLayer(shadowRadius, 0, 0, watchHandShadowColor);
                secondLowerPaint.setShadowLayer(shadowRadius, 0, 0, watchHandShadowColor);
                secondCirclePaint.setShadowLayer(shadowRadius, 0, 0, watchHandShadowColor);
                secondUpperPaint.setShadowLayer(shadowRadius, 0, 0, watchHandShadowColor);
                circlePaint.setShadowLayer(shadowRadius, 0, 0, watchHandShadowColor);

            }
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            Log.d(TAG, "onInterruptionFilterChanged: ");
            super.onInterruptionFilterChanged(interruptionFilter);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // The order below matters. centerX is needed by toPX in updateDimensions, the rescaled
            // widths must exist before updateWatchHandStyle applies them, and the text size must
            // be set before getTextBounds.
            super.onSurfaceChanged(holder, format, width, height);
            centerX = width / 2f;
            centerY = height / 2f;

            Log.d(TAG, "onSurfaceChanged: " + centerX);
            readSharedPrefs();
            updateDimensions();
            updateWatchHandStyle();

            // Hand lengths are fractions of the radius. For a 400 px screen, centerX 200 gives
            // 189.4, 177.6 and 108 px.
            secondHandLength = centerX * 0.947f;
            minuteHandLength = centerX * 0.888f;
            hourHandLength = centerX * 0.540f;

            logoCenterX = centerX;
            // Same distance from the center as the second hand's ring, so at zero seconds the ring
            // surrounds the logo.
            logoCenterY = centerY - secondHandLength * 0.572f;

            logoTextPaint.getTextBounds(initials, 0, initials.length(), r);

            // r.left is subtracted to cancel the glyphs' left bearing so the text is horizontally
            // centered. The baseline sits half the text height below the logo center.
            textX = logoCenterX - r.width() / 2.0f - r.left;
            textY = logoCenterY + r.height() / 2.0f;

            // The box around the text is padded by 1.2 stroke widths on each side, with corner
            // radius half a stroke width.
            borderLeft = logoCenterX - r.width() / 2.0f - strokeWidthLogoBorder * 1.2f;
            borderRight = logoCenterX + r.width() / 2.0f + strokeWidthLogoBorder * 1.2f;
            borderTop = logoCenterY - r.height() / 2.0f - strokeWidthLogoBorder * 1.2f;
            borderBottom = logoCenterY + r.height() / 2.0f + strokeWidthLogoBorder * 1.2f;

            border = roundedRect(borderLeft, borderTop, borderRight, borderBottom, strokeWidthLogoBorder / 2.0f, strokeWidthLogoBorder / 2.0f);
        }

        @Override
        public void onTapCommand(int tapType, int x, int y, long eventTime) {
            Log.d(TAG, "onTapCommand: ");
            switch (tapType) {
                case TAP_TYPE_TOUCH:
                    break;
                case TAP_TYPE_TOUCH_CANCEL:
                    break;
                case TAP_TYPE_TAP:
                    break;
            }
            invalidate();
        }

        /**
         * Rereads each dimension from resources instead of scaling the current field, so repeated
         * surface changes do not compound the scaling.
         */
        private void updateDimensions() {
            Log.d(TAG, "updateDimensions: ");
            strokeWidthHour = toPX(getApplicationContext().getResources().getDimensionPixelSize(R.dimen.HOUR_STROKE_WIDTH));
            strokeWidthMinute = toPX(getApplicationContext().getResources().getDimensionPixelSize(R.dimen.MINUTE_STROKE_WIDTH));
            strokeWidthSecondLower = toPX(getApplicationContext().getResources().getDimensionPixelSize(R.dimen.SECOND_LOWER_STROKE_WIDTH));
            strokeWidthSecondCircle = toPX(getApplicationContext().getResources().getDimensionPixelSize(R.dimen.SECOND_CIRCLE_STROKE_WIDTH));
            strokeWidthSecondUpper = toPX(getApplicationContext().getResources().getDimensionPixelSize(R.dimen.SECOND_UPPER_STROKE_WIDTH));
            strokeWidthBigTicks = toPX(getApplicationContext().getResources().getDimensionPixelSize(R.dimen.BIG_TICK_STROKE_WIDTH));
            strokeWidthSmallTicks = toPX(getApplicationContext().getResources().getDimensionPixelSize(R.dimen.SMALL_TICK_STROKE_WIDTH));
            radiusCenterCircle = toPX(getApplicationContext().getResources().getDimensionPixelSize(R.dimen.CENTER_GAP_AND_CIRCLE_RADIUS));
            // Truncated to whole pixels, so 3.7 becomes 3.
            radiusShadow = (int) toPX(getApplicationContext().getResources().getDimensionPixelSize(R.dimen.SHADOW_RADIUS));
            logoTextSize = toPX(getApplicationContext().getResources().getDimensionPixelSize(R.dimen.LOGO_TEXT_SIZE));
            strokeWidthLogoBorder = toPX(getApplicationContext().getResources().getDimensionPixelSize(R.dimen.STROKE_WIDTH_LOGO_BORDER));

            Log.d(TAG, "updateDimensions: logoTextSize (raw): " + getApplicationContext().getResources().getDimensionPixelSize(R.dimen.LOGO_TEXT_SIZE));
            Log.d(TAG, "updateDimensions: logoTextSize: " + logoTextSize);
        }

        /**
         * Treats a resource value as a percentage of the radius. With centerX 200, 4 becomes 8 px.
         * Until the surface size is known, centerX is 0 and the value passes through unchanged.
         */
        private float toPX(float original) {
            if (centerX == 0) {
                return original;
            } else {
                return original * centerX / 100;
            }
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            long now = System.currentTimeMillis();
            mCalendar.setTimeInMillis(now);

            drawBackground(canvas);
            drawWatchFace(canvas);
        }

        /**
         * Everything outside the dial circle stays black, including the corners of square screens.
         * In ambient mode the whole screen is black.
         */
        private void drawBackground(Canvas canvas) {
            if (mAmbient) {
                canvas.drawColor(Color.BLACK);
            } else {
                canvas.drawColor(Color.BLACK);
                canvas.drawCircle(centerX, centerY, centerX, backGroundPaint);
            }
        }

        private void drawWatchFace(Canvas canvas) {
            if (addDelay) {
                // Shows the time 5 minutes behind: 5 * 60 * 1000 = 300000 ms.
                animationHelper.updateTime(System.currentTimeMillis() - (5 * 60 * 1000));
            } else {
                animationHelper.updateTime();
            }

            drawTicks(canvas);

            if (showLogo) {
                canvas.drawText(initials, textX, textY, logoTextPaint);
                canvas.drawPath(border, logoBorderPaint);
            }

            float secRot;
            float minRot;

            // With animation, the second rotation includes the milliseconds part. The minute
            // offset is added only in interactive mode, because ambient frames come only once a
            // minute. Without animation, the simple rotations are used.
            if (showAnimation) {
                secRot = animationHelper.getSecondRotation() + animationHelper.getMilliSecondRotation();
                minRot = animationHelper.getMinuteRotation();
                if (!mAmbient) {
                    minRot += animationHelper.getMinuteRotatationOffset();
                }
            } else {
                secRot = animationHelper.getSimpleSecondsRotation();
                minRot = animationHelper.getSimpleMinutesRotation();
            }

            final float hrRot = animationHelper.getHourRotation();

            canvas.save();

            // Drawing order sets the overlap: hour hand, then minute hand, then second hand, and
            // the center circle last, covering the hands' roots.
            drawHoursArm(canvas, hrRot);
            drawMinutesArm(canvas, minRot);

            if (!mAmbient) {
                drawSecondsArm(canvas, secRot);
            }

            if (mAmbient) {
                canvas.drawCircle(centerX, centerY, radiusCenterCircle * 0.5f, circlePaint);
            } else {
                canvas.drawCircle(centerX, centerY, radiusCenterCircle, circlePaint);
            }

            canvas.restore();
        }

        /**
         * Angle 0 points to 12 o'clock and angles increase clockwise, because x uses sin and y
         * uses -cos on a y-down canvas.
         */
        private void drawTicks(Canvas canvas) {
            float angle;
            float innerTickRadius;
            float outerTickRadius = centerX * 0.96f;

            for (int tickIndex = 0; tickIndex < 12; tickIndex++) {
                // Indices 0, 3, 6 and 9 (12, 3, 6 and 9 o'clock) start further in, making them
                // longer than the other hour ticks.
                if (tickIndex % 3 == 0) {
                    innerTickRadius = centerX * 0.66f;
                } else {
                    innerTickRadius = centerX * 0.717f;
                }
                angle = (float) (tickIndex * Math.PI * 2 / 12);
                float innerX = (float) Math.sin(angle) * innerTickRadius;
                float innerY = (float) -Math.cos(angle) * innerTickRadius;
                float outerX = (float) Math.sin(angle) * outerTickRadius;
                float outerY = (float) -Math.cos(angle) * outerTickRadius;
                canvas.drawLine(centerX + innerX, centerY + innerY, centerX + outerX, centerY + outerY, bigTickPaint);

            }

            // Minute ticks are interactive only.
            if (mAmbient) {
                return;
            }

            innerTickRadius = centerX * 0.874f;
            outerTickRadius = centerX * 0.96f;

            for (int tickIndex = 0; tickIndex < 60; tickIndex++) {
                // Every fifth position already has an hour tick. The step of PI / 30 is 6 degrees.
                if (tickIndex % 5 == 0) {
                    // skip
                } else {
                    angle = (float) (tickIndex * Math.PI / 30);
                    float innerX = (float) Math.sin(angle) * innerTickRadius;
                    float innerY = (float) -Math.cos(angle) * innerTickRadius;
                    float outerX = (float) Math.sin(angle) * outerTickRadius;
                    float outerY = (float) -Math.cos(angle) * outerTickRadius;
                    canvas.drawLine(centerX + innerX, centerY + innerY, centerX + outerX, centerY + outerY, smallTickPaint);
                }
            }
        }

        private void drawMinutesArm(Canvas canvas, float minRot) {
            // canvas.rotate takes degrees. Rotating back afterwards, rather than only relying on
            // save and restore, leaves the canvas unrotated for the next hand.
            canvas.rotate(minRot, centerX, centerY);
            canvas.drawLine(centerX, centerY, centerX, centerY - minuteHandLength, minutePaint);
            canvas.rotate(-minRot, centerX, centerY);
        }

        private void drawHoursArm(Canvas canvas, float hourRot) {
            canvas.rotate(hourRot, centerX, centerY);
            canvas.drawLine(centerX, centerY, centerX, centerY - hourHandLength, hourPaint);
            canvas.rotate(-hourRot, centerX, centerY);
        }

        private void drawSecondsArm(Canvas canvas, float secRot) {
            canvas.rotate(secRot, centerX, centerY);

            // The lower segment starts at the edge of the center circle. It ends at 0.46 of the
            // length, just inside the ring's lower edge at 0.572 - 0.105 = 0.467.
            canvas.drawLine(centerX, centerY - radiusCenterCircle, centerX, centerY - secondHandLength * 0.46f, secondLowerPaint);

            // The upper segment starts at 0.679, just outside the ring's upper edge at 0.572 +
            // 0.105 = 0.677.
            canvas.drawLine(centerX, centerY - secondHandLength * 0.679f, centerX, centerY - secondHandLength, secondUpperPaint);

            canvas.drawCircle(centerX, centerY - secondHandLength * 0.572f, secondHandLength * 0.105f, secondCirclePaint);
            canvas.rotate(-secRot, centerX, centerY);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            Log.d(TAG, "onVisibilityChanged: " + visible);

            // The receiver is off while hidden, so a zone change made in that time is caught by
            // resetting the zone here.
            if (visible) {
                registerReceiver();

                mCalendar.setTimeZone(TimeZone.getDefault());

                invalidate();
            } else {
                unregisterReceiver();
            }

            // Starts or stops the redraw loop to match the new visibility.
            updateTimer();
        }

        private void registerReceiver() {
            if (registeredTimeZoneReceiver) {
                return;
            }
            registeredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            TrainStationWatchFace.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!registeredTimeZoneReceiver) {
                return;
            }
            registeredTimeZoneReceiver = false;
            TrainStationWatchFace.this.unregisterReceiver(mTimeZoneReceiver);
        }

        private void updateTimer() {
            // Clearing first keeps a single chain of messages. Without it, each call would start
            // another loop.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                Log.d(TAG, "updateTimer: timer should run - send message");
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            } else {
                Log.d(TAG, "updateTimer: timer should not run - do nothing");
            }
        }

        private boolean shouldTimerBeRunning() {
            return isVisible() && !mAmbient;
        }

        /**
         * Schedules the next frame at the next multiple of 33 ms. If timeMs % 33 is 10, the delay
         * is 23 ms. Ticks stay aligned even when a frame runs late.
         */
        private void handleUpdateTimeMessage() {
            invalidate();
            if (shouldTimerBeRunning()) {
                long timeMs = System.currentTimeMillis();
                long delayMs = INTERACTIVE_UPDATE_RATE_MS
                        - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
            }
        }

        /**
         * Builds a closed rounded rectangle counter-clockwise, starting on the right edge just
         * below the top-right corner.
         */
        private Path roundedRect(float left, float top, float right, float bottom, float rx, float ry) {
            Path path = new Path();

            // Radii are clamped to 0 up to half the side, so the corners never overlap and the
            // straight runs are never negative.
            if (rx < 0) rx = 0;
            if (ry < 0) ry = 0;
            float width = right - left;
            float height = bottom - top;

            if (rx > width / 2) rx = width / 2;

            if (ry > height / 2) ry = height / 2;

            float widthMinusCorners = (width - (2 * rx));
            float heightMinusCorners = (height - (2 * ry));

            path.moveTo(right, top + ry);
            // forceMoveTo false joins each arc to the current point, keeping the outline one
            // continuous contour.
            path.arcTo(right - 2 * rx, top, right, top + 2 * ry, 0, -90, false);
            path.rLineTo(-widthMinusCorners, 0);
            path.arcTo(left, top, left + 2 * rx, top + 2 * ry, 270, -90, false);
            path.rLineTo(0, heightMinusCorners);
            path.arcTo(left, bottom - 2 * ry, left + 2 * rx, bottom, 180, -90, false);
            path.rLineTo(widthMinusCorners, 0);
            path.arcTo(right - 2 * rx, bottom - 2 * ry, right, bottom, 90, -90, false);
            path.rLineTo(0, -heightMinusCorners);

            path.close();

            return path;
        }

    }
}
