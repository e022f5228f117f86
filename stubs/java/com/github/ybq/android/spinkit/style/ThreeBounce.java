// Stand-in for SpinKit's ThreeBounce style (com.github.ybq.android.spinkit, not served by any registry):
// three dots in a row that grow and shrink one after the other.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class ThreeBounce extends Sprite {

    @Override
    protected void drawFrame(Canvas canvas, float phase) {
        Rect b = getBounds();
        if (b.isEmpty()) return;
        float maxRadius = Math.min(b.width() / 6f, b.height() / 2f) * 0.9f;
        float cy = b.exactCenterY();
        for (int i = 0; i < 3; i++) {
            // Each dot lags the previous one by a sixth of the cycle.
            float p = phase - i / 6f;
            if (p < 0) p += 1f;
            float scale = 0.5f - 0.5f * (float) Math.cos(2 * Math.PI * p);
            float cx = b.left + b.width() * (2 * i + 1) / 6f;
            canvas.drawCircle(cx, cy, maxRadius * scale, paint);
        }
    }
}
