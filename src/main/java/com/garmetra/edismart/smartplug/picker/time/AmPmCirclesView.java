/*
 * Draws two circles side by side labelled with the locale's AM and PM strings, tinting the
 * selected and the pressed one, and maps touch points back to the circle they hit. initialize must
 * run once before anything is drawn. Circle positions and sizes are computed on the first draw
 * with a non-zero width and then cached, so getAmPmAt returns -1 until that draw happens. The
 * setters and applyTheme only change fields and do not invalidate, so a caller must request a
 * redraw to see the change.
 */
package com.garmetra.edismart.smartplug.picker.time;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;

import com.garmetra.edismart.R;

import java.text.DateFormatSymbols;

public class AmPmCirclesView extends View {

    private final Paint paint = new Paint();
    private int amPmColor;
    private int selectedColor;
    private int textColor;
    private int circleAlpha;
    private int amOrPm;
    private int amOrPmPressed;
    private float circleRadiusMultiplier;
    private float amPmCircleRadiusMultiplier;
    private String amText;
    private String pmText;
    private boolean initialized = false;
    private boolean positionsReady;

    private int amPmCircleRadius;
    private int amCenterX;
    private int pmCenterX;
    private int centerY;

    public AmPmCirclesView(Context context) {
        super(context);
    }

    public void initialize(Context context, int amOrPm) {
        // A second call logs an error and keeps the first call's settings.
        if (initialized) {
            Log.e("AmPmCirclesView", "AmPmCirclesView may only be initialized once.");
            return;
        }

        Resources res = context.getResources();
        amPmColor = res.getColor(android.R.color.white);
        selectedColor = res.getColor(R.color.blue);
        textColor = res.getColor(R.color.ampm_text_color);
        // 51 of 255 gives the selected circle about 20% opacity.
        circleAlpha = 51;

        Typeface typefaceFamily = Typeface.create(res.getString(R.string.sans_serif), Typeface.NORMAL);
        paint.setTypeface(typefaceFamily);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);

        // The multipliers are string resources parsed as floats; a non-numeric value throws
        // NumberFormatException.
        circleRadiusMultiplier = Float.parseFloat(res.getString(R.string.circle_radius_multiplier));
        amPmCircleRadiusMultiplier = Float.parseFloat(res.getString(R.string.ampm_circle_radius_multiplier));
        // Uses the default locale; index 0 is the AM string and index 1 the PM string.
        String[] amPmTexts = new DateFormatSymbols().getAmPmStrings();
        amText = amPmTexts[0];
        pmText = amPmTexts[1];

        setAmOrPm(amOrPm);
        // -1 means neither circle is pressed.
        amOrPmPressed = -1;

        initialized = true;
    }

    void applyTheme(Context context, boolean themeDark) {
        Resources res = context.getResources();
        if (themeDark) {
            amPmColor = res.getColor(R.color.dark_gray);
            selectedColor = res.getColor(R.color.red);
            textColor = res.getColor(android.R.color.white);
            // The dark theme uses alpha 102, about 40% opacity; the typeface is not changed.
            circleAlpha = 102;
        } else {
            amPmColor = res.getColor(android.R.color.white);
            selectedColor = res.getColor(R.color.blue);
            textColor = res.getColor(R.color.ampm_text_color);
            circleAlpha = 51;
        }
    }

    public void setAmOrPm(int amOrPm) {
        this.amOrPm = amOrPm;
    }

    public void setAmOrPmPressed(int amOrPmPressed) {
        this.amOrPmPressed = amOrPmPressed;
    }

    // Returns 0 for AM, 1 for PM, -1 if the point is in neither circle.
    public int getAmPmAt(float x, float y) {
        if (!positionsReady) {
            return -1;
        }

        // The squared vertical distance is truncated to int and shared by both checks.
        int squaredYDistance = (int) ((y - centerY) * (y - centerY));

        int distanceToAmCenter = (int) Math.sqrt((x - amCenterX) * (x - amCenterX) + squaredYDistance);
        // Points on the edge count as inside, and AM is tested first, so any overlap goes to AM.
        if (distanceToAmCenter <= amPmCircleRadius) {
            return 0;
        }

        int distanceToPmCenter = (int) Math.sqrt((x - pmCenterX) * (x - pmCenterX) + squaredYDistance);
        if (distanceToPmCenter <= amPmCircleRadius) {
            return 1;
        }

        return -1;
    }

    @Override
    public void onDraw(Canvas canvas) {
        int viewWidth = getWidth();
        if (viewWidth == 0 || !initialized) {
            return;
        }

        // positionsReady is never reset, so later size changes keep the first geometry.
        if (!positionsReady) {
            int layoutXCenter = getWidth() / 2;
            int layoutYCenter = getHeight() / 2;
            // With width 400, height 300 and multipliers 0.8 and 0.2: circleRadius is 150*0.8=120,
            // the small radius 24, text size 18, centerY 150-12+120=258, amCenterX 200-120+24=104
            // and pmCenterX 296.
            int circleRadius = (int) (Math.min(layoutXCenter, layoutYCenter) * circleRadiusMultiplier);
            amPmCircleRadius = (int) (circleRadius * amPmCircleRadiusMultiplier);
            paint.setTextSize((amPmCircleRadius * 3 / 4));
            centerY = layoutYCenter - amPmCircleRadius / 2 + circleRadius;
            amCenterX = layoutXCenter - circleRadius + amPmCircleRadius;
            pmCenterX = layoutXCenter + circleRadius - amPmCircleRadius;
            positionsReady = true;
        }

        // Highlight the selected and the pressed circle.
        int amColor = amPmColor;
        int amAlpha = 255;
        int pmColor = amPmColor;
        int pmAlpha = 255;
        // Selection is applied first and pressed state on top, so both circles can be highlighted
        // at once.
        if (amOrPm == 0) {
            amColor = selectedColor;
            amAlpha = circleAlpha;
        } else if (amOrPm == 1) {
            pmColor = selectedColor;
            pmAlpha = circleAlpha;
        }

        if (amOrPmPressed == 0) {
            amColor = selectedColor;
            amAlpha = circleAlpha;
        } else if (amOrPmPressed == 1) {
            pmColor = selectedColor;
            pmAlpha = circleAlpha;
        }

        // Draw the two circles.
        paint.setColor(amColor);
        paint.setAlpha(amAlpha);
        canvas.drawCircle(amCenterX, centerY, amPmCircleRadius, paint);
        paint.setColor(pmColor);
        paint.setAlpha(pmAlpha);
        canvas.drawCircle(pmCenterX, centerY, amPmCircleRadius, paint);

        // Draw the AM/PM texts on top.
        paint.setColor(textColor);
        // ascent is negative and descent positive, so subtracting half their sum centres the
        // glyphs vertically on centerY; the int cast happens before the division.
        int textYCenter = centerY - (int) (paint.descent() + paint.ascent()) / 2;
        canvas.drawText(amText, amCenterX, textYCenter, paint);
        canvas.drawText(pmText, pmCenterX, textYCenter, paint);
    }
}
