/*
 * Renders letter tiles: a new bitmap is filled with a colour chosen from a resource array by
 * hashing the display name. The upper-cased first character of the letter string is then drawn
 * centred in white with the icon typeface. One Canvas, Rect and single-char buffer are reused by
 * every call, so concurrent calls on one instance would interfere.
 */
package tools.custom_views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.SupermarketApp;

public class LetterIconGenerator {
    private final TextPaint textPaint;

    private final Rect textBounds;

    private final Canvas canvas;

    private final Bitmap placeholderIcon;

    private final char[] charBuffer;

    private final TypedArray colors;

    private final int textSize;

    public LetterIconGenerator(Context context) {
        Resources res = context.getResources();
        textPaint = new TextPaint();
        textBounds = new Rect();
        canvas = new Canvas();
        charBuffer = new char[1];

        textPaint.setTypeface(SupermarketApp.instance.getIconTypeface());
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        colors = res.obtainTypedArray(R.array.letter_tile_colors);
        textSize = res.getDimensionPixelSize(R.dimen.tile_letter_font_size);
        placeholderIcon = BitmapFactory.decodeResource(res, android.R.drawable.sym_def_app_icon);
    }

    private int pickColor(String key) {
        // Only the first eight array entries are reachable, and the same name always maps to the
        // same colour; for example, a hash of 19 gives 19 % 8 = 3.
        final int color = Math.abs(key.hashCode()) % 8;
        int mainColor;
        // Black is the fallback when that entry is not a colour.
        mainColor = colors.getColor(color, Color.BLACK);
        return mainColor;
    }

    public Bitmap createLetterBitmap(String letter, String displayName, int width, int height) {
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The letter must be non-empty, or charAt(0) throws.
        final char firstChar = letter.charAt(0);
        final Canvas c = canvas;
        // The shared canvas is pointed at the fresh bitmap on each call, so earlier bitmaps are
        // not drawn on again.
        c.setBitmap(bitmap);
        c.drawColor(pickColor(displayName));
        // draw letter
        charBuffer[0] = Character.toUpperCase(firstChar);
        textPaint.setTextSize(textSize);
        textPaint.getTextBounds(charBuffer, 0, 1, textBounds);

        final float x = width / 2f;
        // The baseline sits below the centre by half the glyph height to centre the glyph; height
        // 100 with bounds top -40, bottom 0 gives y = 70, so the glyph spans 30 to 70.
        final float y = height / 2f
                + (textBounds.bottom - textBounds.top) / 2f;

        c.drawText(charBuffer, 0, 1, x, y, textPaint);
        return bitmap;
    }
}
