/*
 * A LinearLayout that draws a diagonal edge accent on its left side at every draw. The background
 * colour is taken only when the background is a ColorDrawable; otherwise it is transparent. That
 * colour clears an off-screen buffer, which is copied to the canvas before the shapes. The buffer
 * is sized in onSizeChanged. A triangle in a dimmed shade of the colour is drawn first, then a
 * narrower white triangle over its left part, leaving a shaded band.
 */
package tools.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import ir.zallemex.supermarket.StyleAttrs;

import tools.AppUtils;

public class DiagonalLayout extends LinearLayout {
    Bitmap buffer;
    Canvas bufferCanvas;
    int backgroundColor;
    int shadowColor;

    public DiagonalLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,StyleAttrs.diagonalLayout);
        init();
        a.recycle();
    }

    private void init(){

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Reset on every draw, so a background that is not a ColorDrawable yields transparent.
        backgroundColor = Color.TRANSPARENT;
        Drawable background = getBackground();
        if (background instanceof ColorDrawable) backgroundColor = ((ColorDrawable)background).getColor();
        if (buffer != null && bufferCanvas != null) {
            bufferCanvas.drawColor(backgroundColor);
            canvas.drawBitmap(buffer,0,0,null);
        }

        // A white background gets a white shade rather than a dimmed one, so both triangles come
        // out white.
        if (backgroundColor!= Color.WHITE)
        {
            shadowColor = AppUtils.instance.dimColor(backgroundColor,0.8f);
        }else shadowColor = Color.WHITE;

        Paint paint = new Paint();
        paint.setColor(shadowColor);
        paint.setAntiAlias(true);
        Path path = new Path();
        Point p1,p2,p3;
        p1 = new Point(0, 0);
        p2 = new Point(0, getHeight());
        // Neither path calls moveTo, so each starts at the origin; for a height of 100, p3 is
        // (40,100) and the triangle covers (0,0), (0,100), (40,100).
        p3 = new Point((int) ((double) getHeight() / 2.5), getHeight());
        path.setFillType(Path.FillType.EVEN_ODD);
        path.lineTo(p2.x, p2.y);
        path.lineTo(p1.x, p1.y);
        path.lineTo(p3.x, p3.y);
        path.close();


        Path path2 = new Path();
        Point p4,p5,p6;
        // Overshoots the left and bottom edges by 2 pixels; for a height of 100, p6 is (25,102),
        // so the white part covers x up to about y/4 and the shaded band shows between y/4 and
        // y/2.5.
        p4 = new Point(-2, 0);
        p5 = new Point(-2, getHeight()+2);
        p6 = new Point(getHeight()/4, getHeight()+2);
        path2.setFillType(Path.FillType.EVEN_ODD);
        path2.lineTo(p5.x, p5.y);
        path2.lineTo(p6.x, p6.y);
        path2.lineTo(p4.x, p4.y);
        path2.close();
        Paint paint2 = new Paint();
        paint2.setColor(Color.WHITE);
        paint2.setAntiAlias(true);



        // Order matters: the white triangle must be painted after the shaded one to cover its left
        // part.
        canvas.drawPath(path,paint);
        canvas.drawPath(path2,paint2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        try
        {
            // A new bitmap is made only when the size really changes; createBitmap rejects a zero
            // width or height, and the catch then leaves the earlier buffer in place.
            if (w != oldw || h != oldh) {
                buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                bufferCanvas = new Canvas(buffer);
            }
            bufferCanvas = new Canvas(buffer);
            super.onSizeChanged(w, h, oldw, oldh);
        }catch (Exception f){}
    }
}
