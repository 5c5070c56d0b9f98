/*
 * Draws three dots in a row that swell and shrink one after another. start() turns on a loop that
 * drives itself: each draw advances the animation by the time since the last frame and invalidates
 * the drawable, so another draw follows until stop() resets the dots to their resting size.
 */
package ru.galbeto.messages.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;

public class TypingDrawable extends Drawable{
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Radius of each dot; all zero until the first update or stop, so nothing is visible before
     * the animation runs.
     */
    private float[] scales = new float[3];
    /**
     * Delay in ms before each dot starts, staggering them 150 ms apart; a dot's delay becomes 0
     * after its first cycle.
     */
    private float[] startTimes = new float[]{0, 150, 300};
    private float[] elapsedTimes = new float[]{0, 0, 0};
    private long lastUpdateTime = 0;
    private boolean started = false;
    private DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();

    public TypingDrawable() {
        Log.d("unseen", "color int: " + Color.parseColor("#000000"));
        paint.setColor(Color.parseColor("#000000"));
    }

    public TypingDrawable(String color) {
        paint.setColor(Color.parseColor(color));
    }

    private void update() {

        long newUpdTime = System.currentTimeMillis();
        long dt = newUpdTime - lastUpdateTime;
        lastUpdateTime = newUpdTime;
        // Caps the step at 50 ms so a long pause between frames does not jump a dot ahead.
        if(dt > 50)
            dt = 50;

        for(int i = 0; i < 3; ++i) {
            elapsedTimes[i] += dt;
            // Each 800 ms cycle has 320 ms growing from radius 1.33 to 2.33, 320 ms shrinking
            // back, then rest; for example dot 0 at 160 ms gets interpolation 0.75 and radius
            // 2.08.
            float animTime = elapsedTimes[i] - startTimes[i];
            if(animTime > 0) {
                if(animTime <= 320) {
                    float interpolation = decelerateInterpolator.getInterpolation(animTime/320);
                    scales[i] = interpolation + 1.33f;
                }
                else if(animTime <= 640) {
                    float interpolation = decelerateInterpolator.getInterpolation((animTime - 320)/320);
                    scales[i] = 1 - interpolation + 1.33f;
                }
                else if(animTime >= 800) {
                    // Restarts the dot's cycle with no delay; since dot 0 resets at 800 ms, dot 1
                    // at 950 and dot 2 at 1100, the stagger is kept.
                    elapsedTimes[i] = 0;
                    startTimes[i] = 0;
                    scales[i] = 1.33f;
                }
                else
                    scales[i] = 1.33f;
            }
            else {
                scales[i] = 1.33f;
            }
        }
        invalidateSelf();
    }

    public void start() {
        // Resets the clock so the first step is near zero rather than the time since the last run.
        lastUpdateTime = System.currentTimeMillis();
        started = true;
        invalidateSelf();
    }

    public void stop() {
        for(int i = 0; i < 3; ++i) {
            elapsedTimes[i] = 0;
            scales[i] = 1.33f;
        }
        startTimes[0] = 0;
        startTimes[1] = 150;
        startTimes[2] = 300;
        // There is no invalidateSelf here, so the resting dots appear at the next draw.
        started = false;
    }

    @Override
    public void draw(Canvas canvas) {
        float x = 3;
        // Centres sit 6 px apart at x = 3, 9 and 15, and 9 px below the top of the bounds, inside
        // the 18×18 intrinsic size.
        float y = getBounds().top + 9;
        canvas.drawCircle(x, y, 1 * scales[0], paint);
        canvas.drawCircle(x + 1.5f * 4, y, 1 * scales[1], paint);
        canvas.drawCircle(x + 3 * 4, y, 1 * scales[2], paint);
        // Updating from draw keeps the loop running: update calls invalidateSelf, which requests
        // the next draw.
        checkUpdate();
    }

    private void checkUpdate() {
        if(started) {
            update();
        }
    }

    @Override
    public int getIntrinsicHeight() {
        return 18;
    }

    @Override
    public int getIntrinsicWidth() {
        return 18;
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }
}
