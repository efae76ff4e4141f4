/*
 * Draws an analog station-style clock face (ticks, hour, minute and three-part second hand, and a
 * boxed two-letter logo) onto an Android View, for use either in a layout or by a watch-face host.
 * Settings and colors are read from default SharedPreferences into fields, and every Paint is
 * built from them. surfaceChanged must run before the first useful draw: it fixes the center and
 * radius, rescales all stroke sizes, restyles the paints and computes the logo box. Each onDraw
 * stamps the shared Calendar with the current time, then paints the background, ticks, logo and
 * hands. The rotations come from AnimationHelper, which holds the same Calendar.
 */
package de.rennotor.traincore;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.Calendar;

import de.rennotor.trainstationwatchface.AnimationHelper;

public class TrainClock extends View {

    private static final String TAG = "TrainClock";

    /**
     * Bold monospace face used only for the logo initials.
     */
    private static final Typeface NORMAL_TYPEFACE = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);

    Context context;
    /**
     * Chooses which preference keys supply the colors and whether a black backdrop is painted
     * behind the dial circle.
     */
    private boolean isWatchFace;

    // Dimensions
    private float dimension;
    /**
     * Absolute pixel center including the offset passed to surfaceChanged; every hand, tick and
     * circle is drawn around it.
     */
    private float centerX;
    private float centerY;

    /**
     * Hand lengths are fractions of the dial radius, set in surfaceChanged; they stay zero until
     * then.
     */
    private float secondHandLength;
    private float minuteHandLength;
    private float hourHandLength;

    /**
     * Field initializers run after super(), so getContext() is usable here. Until updateDimensions
     * runs, these hold raw resource pixel sizes, and afterwards they are rescaled against the dial
     * radius.
     */
    private float strokeWidthHour = getContext().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.HOUR_STROKE_WIDTH);
    private float strokeWidthMinute = getContext().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.MINUTE_STROKE_WIDTH);
    private float strokeWidthSecondLower = getContext().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.SECOND_LOWER_STROKE_WIDTH);
    private float strokeWidthSecondCircle = getContext().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.SECOND_CIRCLE_STROKE_WIDTH);
    private float strokeWidthSecondUpper = getContext().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.SECOND_UPPER_STROKE_WIDTH);
    private float strokeWidthLogoBorder = getContext().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.STROKE_WIDTH_LOGO_BORDER);
    private float logoTextSize = getContext().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.LOGO_TEXT_SIZE);
    private float strokeWidthBigTicks = getContext().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.BIG_TICK_STROKE_WIDTH);
    private float strokeWidthSmallTicks = getContext().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.SMALL_TICK_STROKE_WIDTH);
    private float radiusCenterCircle = getContext().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.CENTER_GAP_AND_CIRCLE_RADIUS);

    /**
     * Kept as int; updateDimensions truncates the rescaled value when casting it back.
     */
    private int radiusShadow = getContext().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.SHADOW_RADIUS);

    // animation helper for calculating shapes
    private AnimationHelper animationHelper;

    // Logo construction
    private Paint logoBorderPaint;
    private Paint logoTextPaint;
    /**
     * Rounded outline around the initials, rebuilt by surfaceChanged from the border edge fields.
     */
    Path border;

    private String initials = "TC";
    /**
     * Baseline start point for drawText, derived from the measured text bounds so the initials sit
     * centered on the logo center.
     */
    float textX;
    float textY;
    /**
     * Edges of the logo box: text bounds plus a padding of 1.2 stroke widths on every side.
     */
    float borderLeft;
    float borderRight;
    float borderTop;
    float borderBottom;
    /**
     * The logo center lies on the vertical axis, at the height the second hand's ring occupies
     * when it points straight up.
     */
    float logoCenterX;
    float logoCenterY;

    // colors - primary the hands and the circle, highlight is for the second hand
    private int primaryColor; // black
    private int primaryHighlightColor; // red
    private int backgroundColor;
    /**
     * Single color that replaces both the primary and the highlight color on the paints that
     * remain visible in ambient mode.
     */
    private int ambientColor;
    // set the color of the shadow of the second hands, circle, etc. (NOT the background)
    private int watchHandShadowColor;

    // controlled by the settings
    private boolean settingShowClockShadow;
    /**
     * When true, hands sweep with millisecond and minute-offset contributions; when false, they
     * jump using the helper's simple rotations.
     */
    private boolean showAnimation;
    /**
     * When true, the clock shows the time five minutes late.
     */
    private boolean addDelay;
    private boolean showShadows;
    private boolean showLogo;
    /**
     * Set only through ambientModeChanged; it switches styling, skips the small ticks and second
     * hand, and shrinks the center dot.
     */
    private boolean mAmbient;

    // Calendar and helper vars
    private Calendar mCalendar;
    /**
     * The Calendar is the same instance handed to AnimationHelper, so setting its time in onDraw
     * is visible to the helper. The Rect is reused for every text-bounds measurement.
     */
    private Rect r;

    // Paints
    private Paint backGroundPaint;
    private Paint hourPaint;
    private Paint minutePaint;
    private Paint secondCirclePaint;
    private Paint secondLowerPaint;
    private Paint secondUpperPaint;
    private Paint circlePaint;
    private Paint bigTickPaint;
    private Paint smallTickPaint;

    /**
     * Two-argument View constructor used when the clock is inflated from a layout; such a clock
     * reads the plain color keys and draws no black backdrop.
     */
    public TrainClock(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        Log.d(TAG, "TrainClock: TrainClock(Context context, @Nullable AttributeSet attrs)");
        isWatchFace = false;
        this.context = context;
        this.mCalendar = Calendar.getInstance();
        this.animationHelper = new AnimationHelper(mCalendar);
        this.r = new Rect();

        // Preferences must be read first because initializeWatchFace takes the colors and the
        // shadow flag from these fields.
        readSharedPrefs();
        initializeWatchFace();
    }

    /**
     * Programmatic constructor; passing true makes the clock read the "_value" color keys and
     * paint the canvas black around the dial.
     */
    public TrainClock(Context context, boolean isWatchFace) {
        super(context);
        Log.d(TAG, "TrainClock(Context context, boolean isWatchFace)");
        this.isWatchFace = isWatchFace;
        this.context = context;
        this.mCalendar = Calendar.getInstance();
        this.animationHelper = new AnimationHelper(mCalendar);
        this.r = new Rect();

        readSharedPrefs();
        initializeWatchFace();
    }

    /**
     * Creates every Paint once, from the current color fields and the resource stroke sizes. Later
     * changes go through updateWatchHandStyle, which mutates these same objects instead of
     * replacing them.
     */
    private void initializeWatchFace() {
        Log.d(TAG, "initializeWatchFace: ");

        watchHandShadowColor = Color.BLACK;

        // With shadows off the radius is 0, which gives no visible shadow layer while the same
        // setShadowLayer calls are kept.
        float shadowRadiusLocal;
        if (showShadows) {
            shadowRadiusLocal = radiusShadow;
        } else {
            shadowRadiusLocal = 0;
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
        // Zero x and y offsets make the shadow a glow evenly around the stroke rather than a cast
        // shadow to one side.
        hourPaint.setShadowLayer(shadowRadiusLocal, 0, 0, watchHandShadowColor);

        minutePaint = new Paint();
        minutePaint.setColor(primaryColor);
        minutePaint.setStrokeWidth(strokeWidthMinute);
        minutePaint.setAntiAlias(true);
        minutePaint.setStrokeCap(Paint.Cap.SQUARE);
        minutePaint.setStyle(Paint.Style.FILL);
        minutePaint.setShadowLayer(shadowRadiusLocal, 0, 0, watchHandShadowColor);

        secondLowerPaint = new Paint();
        secondLowerPaint.setColor(primaryHighlightColor);
        secondLowerPaint.setStrokeWidth(strokeWidthSecondLower);
        secondLowerPaint.setAntiAlias(true);
        secondLowerPaint.setStyle(Paint.Style.FILL);
        secondLowerPaint.setStrokeCap(Paint.Cap.SQUARE);
        secondLowerPaint.setShadowLayer(shadowRadiusLocal, 0, 0, watchHandShadowColor);

        secondCirclePaint = new Paint();
        secondCirclePaint.setColor(primaryHighlightColor);
        secondCirclePaint.setStrokeWidth(strokeWidthSecondCircle);
        secondCirclePaint.setAntiAlias(true);
        secondCirclePaint.setStrokeCap(Paint.Cap.SQUARE);
        // STROKE draws the second hand's ring as an outline, so the logo under it stays visible;
        // the other hand paints fill.
        secondCirclePaint.setStyle(Paint.Style.STROKE);
        secondCirclePaint.setShadowLayer(shadowRadiusLocal, 0, 0, watchHandShadowColor);

        secondUpperPaint = new Paint();
        secondUpperPaint.setColor(primaryHighlightColor);
        secondUpperPaint.setStrokeWidth(strokeWidthSecondUpper);
        secondUpperPaint.setAntiAlias(true);
        secondUpperPaint.setStyle(Paint.Style.FILL);
        secondUpperPaint.setStrokeCap(Paint.Cap.SQUARE);
        secondUpperPaint.setShadowLayer(shadowRadiusLocal, 0, 0, watchHandShadowColor);

        // Tick paints never get a shadow layer, in this method or in updateWatchHandStyle.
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
        circlePaint.setShadowLayer(shadowRadiusLocal, 0, 0, watchHandShadowColor);

        // Logo construction
        // Border Rect
        logoBorderPaint = new Paint();
        logoBorderPaint.setColor(primaryHighlightColor);
        logoBorderPaint.setStrokeWidth(strokeWidthLogoBorder);
        logoBorderPaint.setAntiAlias(true);
        logoBorderPaint.setStyle(Paint.Style.STROKE);

        // Initials
        logoTextPaint = new Paint();
        logoTextPaint.setAntiAlias(true);
        logoTextPaint.setColor(primaryHighlightColor);
        logoTextPaint.setTypeface(NORMAL_TYPEFACE);
        logoTextPaint.setTextSize(logoTextSize);
    }

    /**
     * Re-reads settings and restyles the paints for the current ambient state. Geometry, including
     * the logo box measured from the initials, is recomputed only in surfaceChanged.
     */
    public void propertiesChanged() {
        Log.d(TAG, "propertiesChanged: ");
        readSharedPrefs();
        updateWatchHandStyle();
    }


    /**
     * Loads every user setting into fields. The defaults apply when a key is absent: animation,
     * logo and clock shadow on, delay and hand shadows off, black hands, red highlight, white
     * dial, gray ambient color.
     */
    private void readSharedPrefs() {
        Log.d(TAG, "readSharedPrefs: ");
        SharedPreferences sp;
        sp = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        showAnimation = sp.getBoolean("settings_show_animation", true);
        showLogo = sp.getBoolean("settings_show_logo", true);
        addDelay = sp.getBoolean("settings_add_delay", false);
        showShadows = sp.getBoolean("settings_show_shadows", false);
        settingShowClockShadow = sp.getBoolean("settings_show_clock_shadow", true);

        // the watch face reads its colors from separate "_value" keys
        if (isWatchFace) {
            primaryColor = sp.getInt("settings_primary_color_value", 0xff000000);
            primaryHighlightColor = sp.getInt("settings_primary_highlight_color_value", 0xffff0000);
            backgroundColor = sp.getInt("settings_background_color_value", 0xffffffff);
            ambientColor = sp.getInt("settings_ambient_color_value", 0xff888888);
        } else {
            primaryColor = sp.getInt("settings_primary_color", 0xff000000);
            primaryHighlightColor = sp.getInt("settings_primary_highlight_color", 0xffff0000);
            backgroundColor = sp.getInt("settings_background_color", 0xffffffff);
            ambientColor = sp.getInt("settings_ambient_color", 0xff888888);
        }
        // An empty stored text falls back to "TC", so the logo never measures as zero width.
        initials = sp.getString("settings_custom_logo_text", "TC");
        if (initials.equals("")) {
            initials = "TC";
        }

        // Check for long input:
        // Just 2 characters, rest is cut
        if (initials.length() >= 2) {
            initials = initials.substring(0,2).toUpperCase();
        }
    }

    /**
     * Only schedules a redraw; the time itself is read again in onDraw.
     */
    public void tick() {
        invalidate();
    }

    /**
     * Stores the mode and restyles immediately; the next invalidate then draws with the new style.
     */
    public void ambientModeChanged(boolean ambientMode) {
        mAmbient = ambientMode;
        updateWatchHandStyle();
    }

    /**
     * Applies either the ambient or the interactive look to the existing paints, based on mAmbient
     * and the current size and color fields.
     */
    public void updateWatchHandStyle() {

        // Logo text size and border width are re-applied first in both modes, because
        // updateDimensions may have rescaled them since the paints were created.
        logoTextPaint.setTextSize(logoTextSize);
        logoBorderPaint.setStrokeWidth(strokeWidthLogoBorder);

        // Ambient styling halves the hour, minute, big tick and center circle widths; for example,
        // a 10px hour stroke becomes 5px. These paints switch to the ambient color, and
        // antialiasing and shadows are turned off.
        if (mAmbient) {
            Log.d(TAG, "updateWatchHandStyle: (ambient)");
            // Change color and style for ambient mode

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

            // The small tick and second paints are not recolored here because drawTicks and
            // drawWatchFace do not draw them while ambient.
            hourPaint.clearShadowLayer();
            minutePaint.clearShadowLayer();
            circlePaint.clearShadowLayer();
            secondLowerPaint.clearShadowLayer();
            secondCirclePaint.clearShadowLayer();
            secondUpperPaint.clearShadowLayer();
            backGroundPaint.clearShadowLayer();

        } else {
            // The interactive branch restores every paint fully: width, color, antialiasing and
            // shadow. Leaving ambient therefore undoes all the changes made in the branch above.
            Log.d(TAG, "updateWatchHandStyle: (not ambient)");
            // Update style for interactive/not ambient mode

            // reset the stroke width first
            hourPaint.setStrokeWidth(strokeWidthHour);
            minutePaint.setStrokeWidth(strokeWidthMinute);
            bigTickPaint.setStrokeWidth(strokeWidthBigTicks);
            smallTickPaint.setStrokeWidth(strokeWidthSmallTicks);
            secondLowerPaint.setStrokeWidth(strokeWidthSecondLower);
            secondCirclePaint.setStrokeWidth(strokeWidthSecondCircle);
            secondUpperPaint.setStrokeWidth(strokeWidthSecondUpper);
            circlePaint.setStrokeWidth(strokeWidthMinute);

            // then update the (primary) color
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

            // The hand shadow radius comes from showShadows again, since the ambient branch
            // cleared these layers.
            float shadowRadiusLocal = 0;
            if (showShadows) {
                shadowRadiusLocal = radiusShadow;
            }

            hourPaint.setShadowLayer(shadowRadiusLocal, 0, 0, watchHandShadowColor);
            minutePaint.setShadowLayer(shadowRadiusLocal, 0, 0, watchHandShadowColor);
            secondLowerPaint.setShadowLayer(shadowRadiusLocal, 0, 0, watchHandShadowColor);
            secondCirclePaint.setShadowLayer(shadowRadiusLocal, 0, 0, watchHandShadowColor);
            secondUpperPaint.setShadowLayer(shadowRadiusLocal, 0, 0, watchHandShadowColor);
            circlePaint.setShadowLayer(shadowRadiusLocal, 0, 0, watchHandShadowColor);

            // The dial's own shadow uses three times the hand radius; for example, radiusShadow 6
            // gives an 18px halo around the background circle.
            if (settingShowClockShadow) {
                backGroundPaint.setShadowLayer(radiusShadow * 3, 0, 0, watchHandShadowColor);
            } else {
                backGroundPaint.setShadowLayer(0, 0, 0, watchHandShadowColor);
            }

        }
    }

    // Recalculates all sizes for the given width, height and offset
    public void surfaceChanged(int width, int height, int offsetX, int offsetY) {
        // Center uses integer division before the offset is added; for example, width 401 with
        // offsetX 0 gives centerX 200.
        Log.d(TAG, "onSurfaceChanged: " +
                "width: " + width +
                " | height: " + height +
                " | startX: " + offsetX +
                " | startY: " + offsetY);


        // Calculate center of (watch face = view)
        centerX = offsetX + width / 2;
        centerY = offsetY + height / 2;
        // Only the width sets the dial size, so the dial radius is width / 2 and the height
        // affects only centerY.
        dimension = width;

        // Calculate data for the shapes of the ticks, clocks, etc.
        readSharedPrefs();
        // Order matters here: dimension must be set before updateDimensions, because toPX scales
        // against it. updateWatchHandStyle must then push the rescaled sizes into the paints
        // before the logo text is measured below.
        updateDimensions();
        updateWatchHandStyle();

        // For width 400 the radius is 200, giving a second hand of 189.4, a minute hand of 177.6
        // and an hour hand of 108.0 pixels.
        secondHandLength = dimension / 2 * 0.947f;
        minuteHandLength = dimension / 2 * 0.888f;
        hourHandLength = dimension / 2 * 0.540f;

        // the logo sits at the height of the second hand's circle
        logoCenterX = centerX;
        // With the numbers above, the logo center is 189.4 * 0.572 ≈ 108.3 pixels above centerY,
        // the same spot as the second hand's ring center.
        logoCenterY = centerY - secondHandLength * 0.572f;
        // Measured with the text size just applied by updateWatchHandStyle, so the box matches
        // what drawText will render.
        logoTextPaint.getTextBounds(initials, 0, initials.length(), r);
        // Subtracting r.left removes the glyph's side bearing, so the visible ink, not the text
        // origin, is centered on logoCenterX.
        textX = logoCenterX - r.width() / 2f - r.left;
        textY = logoCenterY + r.height() / 2f;

        // The padding grows with the border width; for example, a 4px border adds 4.8px on each
        // side of the text bounds.
        borderLeft   = logoCenterX - (r.width() / 2f ) - (strokeWidthLogoBorder * 1.2f);
        borderRight  = logoCenterX + (r.width() / 2f ) + (strokeWidthLogoBorder * 1.2f);
        borderTop    = logoCenterY - (r.height() / 2f) - (strokeWidthLogoBorder * 1.2f);
        borderBottom = logoCenterY + (r.height() / 2f) + (strokeWidthLogoBorder * 1.2f);

        // rounded corners of the border/initials-box
        border = roundedRect(borderLeft, borderTop,
                borderRight, borderBottom,
                strokeWidthLogoBorder / 2f,
                strokeWidthLogoBorder / 2f);

        // Requests a first draw with the new geometry.
        invalidate();
    }

    // Update all the dimensions
    // Calculation between % & real values
    // 1f == dimension / 2f --> 1%
    private void updateDimensions() {
        // Recomputes every size field from its resource value through toPX, so that each value
        // becomes a percentage of the current dial radius.
        Log.d(TAG, "updateDimensions: ");
        strokeWidthHour = toPX(getContext().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.HOUR_STROKE_WIDTH));
        strokeWidthMinute = toPX(getContext().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.MINUTE_STROKE_WIDTH));
        strokeWidthSecondLower = toPX(getContext().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.SECOND_LOWER_STROKE_WIDTH));
        strokeWidthSecondCircle = toPX(getContext().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.SECOND_CIRCLE_STROKE_WIDTH));
        strokeWidthSecondUpper = toPX(getContext().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.SECOND_UPPER_STROKE_WIDTH));
        strokeWidthBigTicks = toPX(getContext().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.BIG_TICK_STROKE_WIDTH));
        strokeWidthSmallTicks = toPX(getContext().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.SMALL_TICK_STROKE_WIDTH));
        radiusCenterCircle = toPX(getContext().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.CENTER_GAP_AND_CIRCLE_RADIUS));
        // The truncating cast drops the fraction; for example, 7.9 becomes 7.
        radiusShadow = (int) toPX(getContext().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.SHADOW_RADIUS));

        // Logo
        logoTextSize = toPX(getContext().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.LOGO_TEXT_SIZE));
        strokeWidthLogoBorder = toPX(getContext().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.STROKE_WIDTH_LOGO_BORDER));
    }

    /**
     * Converts a percentage of the dial radius to pixels. Before surfaceChanged has set dimension,
     * it returns the value unchanged, so the raw resource pixel size is used.
     */
    private float toPX(float percent_or_valueFromDP) {
        // dimension is not set up before first call of surfaceChanged()
        if (dimension == 0) {
            return percent_or_valueFromDP;
        } else {
            // For example, 5 with dimension 400 gives 5 * 400 / 2 / 100 = 10 pixels.
            return percent_or_valueFromDP * dimension / 2f / 100f;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The shared Calendar is set to the wall-clock time on every frame; AnimationHelper holds
        // the same instance.
        long now = System.currentTimeMillis();
        mCalendar.setTimeInMillis(now);

        drawBackground(canvas);
        drawWatchFace(canvas);
    }

    private void drawBackground(Canvas canvas) {

        // For an ambient watch face only a black fill is drawn, with no dial circle. Otherwise a
        // watch face first fills black, and then the dial circle is drawn in its background paint,
        // including any dial shadow.
        if (mAmbient && isWatchFace) {
            canvas.drawColor(Color.BLACK);
        } else {

            if (isWatchFace) {
                canvas.drawColor(Color.BLACK);
            }

            // For the layout view no full fill happens, so the area outside the circle keeps the
            // view's own background.
            canvas.drawCircle(centerX, centerY, dimension / 2f, backGroundPaint);

        }
    }

    /**
     * With addDelay the helper gets the current time minus 1000 * 60 * 5 = 300000 ms, i.e. five
     * minutes; this happens after onDraw has already stamped the Calendar with the real time.
     */
    private void drawWatchFace(Canvas canvas) {

        // The easy part of the AnimationHelper
        if (addDelay) {
            // show the time five minutes late
            animationHelper.updateTime(System.currentTimeMillis() - 1000 * 60 * 5);
        } else {
            // Without the delay the current time is used.
            animationHelper.updateTime();
        }

        // Ticks and logo are drawn before the hands so that the hands pass over them.
        drawTicks(canvas);

        // The (optional) logo
        if (showLogo) {
            canvas.drawText(initials, textX, textY, logoTextPaint);
            canvas.drawPath(border, logoBorderPaint);
        }

        // The harder part ...
        float secondRotation;
        float minuteRotation;

        // The second hand's sweep adds the millisecond rotation to the whole-second rotation; the
        // minute hand then gets its offset added separately below.
        if (showAnimation) {
            float millisecondRotation;
            secondRotation = animationHelper.getSecondRotation();
            millisecondRotation = animationHelper.getMilliSecondRotation();
            secondRotation += millisecondRotation;
            minuteRotation = animationHelper.getMinuteRotation();

            // In ambient mode the minute offset is left out.
            if (!mAmbient) {
                // The rotation from one minute to the next
                float minuteRotationOffset = animationHelper.getMinuteRotatationOffset();
                minuteRotation += minuteRotationOffset;
            }

        } else {
            // Ticking ...
            secondRotation = animationHelper.getSimpleSecondsRotation();
            // Without animation, the helper's simple rotations are used as they are.
            minuteRotation = animationHelper.getSimpleMinutesRotation();

        }

        // Save the canvas state before we can begin to rotate it
        canvas.save();

        float hourRotation = animationHelper.getHourRotation();

        // Draw order sets stacking: hour hand, then minute hand, then second hand, with the center
        // circle drawn on top of all.
        drawHoursArm(canvas, hourRotation);

        drawMinutesArm(canvas, minuteRotation);

        // Ambient mode draws a half-radius center dot in place of the second hand.
        if (mAmbient) {
            canvas.drawCircle(centerX, centerY, radiusCenterCircle * 0.5f, circlePaint);
        } else {
            // The second hand has three parts: a lower bar from the center circle's edge to 46% of
            // its length, a ring centered at 57.2% with radius 10.5% (spanning 46.7% to 67.7%),
            // and an upper bar from 67.9% to the tip. The tiny gaps are covered by the stroke
            // widths.
            drawSecondsArm(canvas, secondRotation);

            canvas.drawCircle(centerX, centerY, radiusCenterCircle, circlePaint);
        }

        // Restore the canvas' original orientation.
        canvas.restore();
    }

    /**
     * Positions ticks with sine for x and negative cosine for y, so angle 0 points up and angles
     * grow clockwise on the y-down canvas.
     */
    private void drawTicks(Canvas canvas) {

        // outer radius of the big (hour) ticks
        float longTickRadius = (dimension / 2f) * 0.960f;

        // inner radius of the big ticks
        float shortTickRadius = (dimension / 2f) * 0.717f;
        // inner radius of every third big tick (0, 3, 6, 9), which makes them longer
        float veryShorTickRadius = (dimension / 2f) * 0.66f;

        // Draw big ticks
        float currentTickRadius;

        // Twelve big ticks run from 96% of the radius inward; for radius 200 they end at 143.4, or
        // at 132 for positions 0, 3, 6 and 9.
        for (int i = 0; i < 12; i++) {

            if ((i % 3) == 0) {
                // { 0, 3, 6 , 9} .. have longer ticks
                currentTickRadius = veryShorTickRadius;
            } else {
                currentTickRadius = shortTickRadius;
            }

            // Each hour step is 2π / 12, i.e. 30 degrees.
            float angle = (float) (Math.PI * 2f * i / 12);
            float inneTickX = (float) Math.sin(angle) * currentTickRadius;
            float inneTickY = (float) -Math.cos(angle) * currentTickRadius;
            float xAussen = (float) Math.sin(angle) * longTickRadius;
            float yAussen = (float) -Math.cos(angle) * longTickRadius;

            canvas.drawLine(centerX + inneTickX,
                    centerY + inneTickY,
                    centerX + xAussen,
                    centerY + yAussen,
                    bigTickPaint);
        }

        // only draw this ticks if it's NOT ambient session
        if (mAmbient) {
            // In ambient mode only the twelve big ticks are drawn.
            return;
        }

        // Draw Small Ticks
        float smallTickRadiusInner = (dimension / 2f) * 0.874f;
        // Small ticks span 87.4% to 96% of the radius, for example 174.8 to 192 at radius 200.
        float smallTickRadiusOuter = (dimension / 2f) * 0.960f;

        // Draw small ticks
        for (int i = 0; i < 60; i++) {

            // Skipping multiples of 5 leaves 48 minute ticks, and avoids drawing over the 12 hour
            // positions.
            if ((i % 5) != 0) {
                // only draw the small ticks, when they are not
                // 'on the big ones' i = 0, 5, 10, 15 ... 55

                float angle = (float) (Math.PI * i / 30f);
                // Each step is π / 30, i.e. 6 degrees per minute mark.
                float inneTickX = (float) Math.sin(angle) * smallTickRadiusInner;
                float inneTickY = (float) -Math.cos(angle) * smallTickRadiusInner;
                float xAussen = (float) Math.sin(angle) * smallTickRadiusOuter;
                float yAussen = (float) -Math.cos(angle) * smallTickRadiusOuter;

                canvas.drawLine(centerX + inneTickX,
                        centerY + inneTickY,
                        centerX + xAussen,
                        centerY + yAussen,
                        smallTickPaint);
            }

        }

    }

    private void drawMinutesArm(Canvas canvas, float minuteRotation) {

        // Canvas rotation is in degrees around the center; the hand is drawn straight up and
        // turned into place.
        canvas.rotate(minuteRotation, centerX, centerY);
        canvas.drawLine(centerX, centerY,
                centerX, centerY - minuteHandLength,
                minutePaint);
        // Rotating back leaves the canvas as it was, so the following arm starts from an unrotated
        // canvas.
        canvas.rotate(-minuteRotation, centerX, centerY);

    }

    private void drawHoursArm(Canvas canvas, float hourRotation) {
        // Same pattern as the minute arm: rotate, draw upward, rotate back.
        canvas.rotate(hourRotation, centerX, centerY);
        canvas.drawLine(centerX, centerY,
                centerX, centerY - hourHandLength,
                hourPaint);
        canvas.rotate(-hourRotation, centerX, centerY);
    }


    // Draws the second arm in 3 parts
    private void drawSecondsArm(Canvas canvas, float secondRotation) {
        // rotate canvas by angle
        canvas.rotate(secondRotation, centerX, centerY);

        // Draw the lower Line under the circle
        canvas.drawLine(centerX, centerY  - radiusCenterCircle,
                centerX, centerY - secondHandLength * 0.460f,
                secondLowerPaint);

        // Upper Line, starting at 67.9% of the second hand length
        canvas.drawLine(centerX,
                centerY - secondHandLength * 0.679f,
                centerX, centerY - secondHandLength,
                secondUpperPaint);

        // the circle between both lines
        canvas.drawCircle(centerX, centerY - secondHandLength * 0.572f, secondHandLength * 0.105f, secondCirclePaint);

        // Restore the canvas to the original position
        canvas.rotate(-secondRotation, centerX, centerY);
    }


    /**
     * Creates a Path for a rounded Rect.
     *
     * @param left   left coordinate
     * @param top    top coordinate
     * @param right  right coordinate
     * @param bottom bottom coordinate
     * @param rx     the x-radius of the oval used to round the corners
     * @param ry     the y-radius of the oval used to round the corners
     */
    private Path roundedRect(float left, float top, float right,
                             float bottom, float rx, float ry) {

        // Builds the outline counter-clockwise from the right edge, through the top-right,
        // top-left, bottom-left and bottom-right corners. Each arcTo uses forceMoveTo false, so
        // the segments join into one continuous contour.
        Path path = new Path();

        // Negative radii are clamped to 0, which gives square corners.
        if (rx < 0) {
            rx = 0;
        }
        if (ry < 0) {
            ry = 0;
        }

        float width = right - left;
        float height = bottom - top;

        // A radius larger than half the side is capped; for example, rx 30 on a 40-wide box
        // becomes 20, which leaves no straight top or bottom edge.
        if (rx > width / 2) {
            rx = width / 2;
        }

        if (ry > height / 2) {
            ry = height / 2;
        }

        // Straight lengths between the corners; for example, a 40 by 20 box with radius 2 has 36
        // and 16.
        float widthMinusCorners = (width - (2 * rx));
        float heightMinusCorners = (height - (2 * ry));

        // Starts where the top-right arc begins (angle 0), so the first arcTo adds no connecting
        // line.
        path.moveTo(right, top + ry);

        // first quadrant
        path.arcTo(right - 2 * rx, top, // rrc
                right, top + 2 * ry, // lrc
                0, -90, false);

        // then top line left
        path.rLineTo(-widthMinusCorners, 0);

        // second quadrant
        path.arcTo(left, top, // tlc
                left + 2 * rx, top + 2 * ry, // brc
                270, -90, false);

        // then left line down
        path.rLineTo(0, heightMinusCorners);

        // third quadrant
        path.arcTo(left, bottom - 2 * ry, // lbc
                left + 2 * rx, bottom, // trc
                180, -90, false);

        // then bottom line right
        path.rLineTo(widthMinusCorners, 0);

        // fourth quadrant
        path.arcTo(right - 2 * rx, bottom - 2 * ry, // rbc
                right, bottom, // blc
                90, -90, false);

        // then right line top
        path.rLineTo(0, -heightMinusCorners);

        // Closing joins the last right-side segment back to the start point.
        path.close();

        return path;
    }

}
