// Stand-in for SpinKit's Sprite (com.github.ybq.android.spinkit, not served by any registry): the base of
// the animated indeterminate drawables. It keeps a colour and redraws itself about 60 times a second
// while started; subclasses draw one frame for a phase in [0, 1).
package com.github.ybq.android.spinkit.sprite;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

public abstract class Sprite extends Drawable implements Animatable {

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = 0xFFFFFFFF;
    private int alpha = 255;
    private boolean running;
    private long startTime;
    private final Runnable nextFrame = this::invalidateSelf;

    public void setColor(int color) {
        this.color = color;
        invalidateSelf();
    }

    public int getColor() {
        return color;
    }

    /** Length of one animation cycle in milliseconds. */
    protected long getDuration() {
        return 1400;
    }

    /** Draws the frame for phase (0 at the start of a cycle, towards 1 at its end). */
    protected abstract void drawFrame(Canvas canvas, float phase);

    @Override
    public void draw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        float phase = running ? ((now - startTime) % getDuration()) / (float) getDuration() : 0f;
        paint.setColor(color);
        paint.setAlpha((color >>> 24) * alpha / 255);
        drawFrame(canvas, phase);
        if (running) {
            unscheduleSelf(nextFrame);
            scheduleSelf(nextFrame, now + 16);
        }
    }

    @Override
    public void start() {
        if (running) return;
        running = true;
        startTime = SystemClock.uptimeMillis();
        invalidateSelf();
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(nextFrame);
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
