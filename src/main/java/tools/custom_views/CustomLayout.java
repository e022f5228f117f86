package tools.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import ir.zallemex.supermarket.StyleableAttrs;

/**
 * Paints its background through an offscreen bitmap, so a circle cut from the top edge shows what
 * lies behind.
 */
public class CustomLayout extends LinearLayout {

    Canvas bufferCanvas;
    Bitmap buffer;
    int backgroundColor;
    int buttonX = 0;

    Paint clearPaint;
    float circleRadius, circleOffset;

    public CustomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.customLayout);
        circleRadius = a.getDimension(0, 2.1311653E09F);
        circleOffset = a.getDimension(1, 2.1311657E09F);

        setupPaint();
        a.recycle();
    }

    /**
     * The view's own background is made transparent, or it would be drawn under the buffer and
     * fill the cutout. Backgrounds that are not a ColorDrawable fall back to blue.
     */
    private void setupPaint() {
        //Get the background color defined in layout
        backgroundColor = Color.BLUE;
        Drawable background = getBackground();
        if (background instanceof ColorDrawable)
            backgroundColor = ((ColorDrawable) background).getColor();

        //Now that we have the background color, we can remove it from the view
        //We do this to allow the clear xfermode to have effect
        setBackgroundColor(Color.TRANSPARENT);

        //Get device density (mdpi, hdpi etc...)
        float density = getResources().getDisplayMetrics().density;

        //Prepare the paint for clearing
        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setAntiAlias(true);
    }

    int getBtnX() {
        // Zero means no position was set, so the cutout is centred: width 400 gives x 200.
        return buttonX == 0 ? getWidth() / 2 : buttonX;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bufferCanvas == null) return;
        // Refilling every frame restores the pixels cleared last time. For the circle, radius 30
        // with offset 10 gives centre y -10 and radius 40, so the cut reaches 30 px down and is
        // about 77 px wide at the top edge.
        bufferCanvas.drawColor(backgroundColor);

        //clear a circular cutout whose centre lies above the top edge
        bufferCanvas.drawCircle(getBtnX(), -circleOffset, circleRadius + circleOffset, clearPaint);

        //Copy the buffer into the canvas
        canvas.drawBitmap(buffer, 0, 0, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        try {
            if (w != oldw || h != oldh) {
                // Zero width or height makes createBitmap throw. The catch then leaves the
                // previous buffer in place.
                buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

                //Build a buffer layer that we can clear pixels
                buffer.eraseColor(Color.TRANSPARENT);
                bufferCanvas = new Canvas(buffer);
            }
            bufferCanvas = new Canvas(buffer);
            super.onSizeChanged(w, h, oldw, oldh);
        } catch (Exception e) {
            super.onSizeChanged(w, h, oldw, oldh);
        }
    }
}
