/*
 * A finger-drawing view. Touch events build a smoothed Path that is shown live on top of an
 * off-screen bitmap and committed to the bitmap when the finger lifts. In eraser mode the paint
 * uses a CLEAR transfer mode and is applied to the bitmap while moving. onSizeChanged owns that
 * bitmap and carries the old drawing over. saveScreenShot copies the bitmap onto white and writes
 * it on a background thread.
 */
package tools.custom_views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;

import ir.zallemex.supermarket.R;

/**
 * Image view with a PAINT or PHOTO mode: a free drawing pad with a pen and an eraser
 * (ActivityPaint); the drawing is kept in a bitmap and saved as a PNG picture.
 */
public class PaintView extends ImageView {

    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.DITHER_FLAG);
    private Bitmap drawBitmap;
    private Canvas drawCanvas;
    private boolean erasing = false;
    private float lastX, lastY;

    public PaintView(Context context) {
        this(context, null);
    }

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.paintView));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The default stroke is 8 dp converted to pixels; at density 2 that is 16 px.
        paint.setStrokeWidth(8 * context.getResources().getDisplayMetrics().density);
    }

    public enum Mode {
        PAINT,
        PHOTO
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero or negative size would make createBitmap throw, so the previous bitmap is kept.
        if (w <= 0 || h <= 0) return;
        Bitmap old = drawBitmap;
        drawBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(drawBitmap);
        // The old drawing is copied at the top-left, so strokes survive a resize, and anything
        // beyond the new size is cropped.
        if (old != null) drawCanvas.drawBitmap(old, 0, 0, bitmapPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawBitmap != null) canvas.drawBitmap(drawBitmap, 0, 0, bitmapPaint);
        // In eraser mode the path is not shown live, since its effect is already in the bitmap.
        if (!erasing) canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.reset();
                path.moveTo(x, y);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // The previous point is the control point and the midpoint is the end; from
                // (10,10) to (20,30) the curve ends at (15,20), which smooths jagged moves.
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
                // The eraser clears the bitmap as it goes; a pen stroke is drawn on top until it ends.
                if (erasing && drawCanvas != null) drawCanvas.drawPath(path, paint);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                // Commits the finished stroke to the bitmap; for the eraser this clears along the
                // whole path once more.
                if (drawCanvas != null) drawCanvas.drawPath(path, paint);
                // Reset so the live overlay disappears once the stroke is in the bitmap.
                path.reset();
                break;
            default:
                // Other actions are not consumed and trigger no redraw.
                return false;
        }
        invalidate();
        return true;
    }

    /** Clears the whole drawing. */
    public void remove() {
        path.reset();
        if (drawBitmap != null) drawBitmap.eraseColor(Color.TRANSPARENT);
        invalidate();
    }

    public void switchToEraser() {
        erasing = true;
        // With CLEAR, every pixel the stroke touches becomes transparent in the bitmap.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void switchToPen(int color) {
        erasing = false;
        paint.setXfermode(null);
        paint.setColor(color);
    }

    /** The pen's colour; the eraser keeps erasing until switchToPen. */
    public void setColor(int color) {
        if (!erasing) paint.setColor(color);
    }

    public void setSize(int size) {
        // Takes raw pixels, unlike the density-scaled default set in the constructor.
        paint.setStrokeWidth(size);
    }

    /**
     * Writes the drawing on a white ground as a PNG under the app's pictures folder; onSaved runs
     * once the picture is written, then onDone runs either way (both on the UI thread).
     */
    public void saveScreenShot(final Runnable onSaved, final Runnable onDone) {
        // Clamped to 1 so an unmeasured view still gives a valid bitmap.
        final Bitmap shot = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        canvas.drawColor(Color.WHITE);
        if (drawBitmap != null) canvas.drawBitmap(drawBitmap, 0, 0, bitmapPaint);
        // The external pictures folder can be null when storage is unavailable; the internal files
        // folder is used then.
        File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        final File folder = dir != null ? dir : getContext().getFilesDir();
        // Compression and file writing run off the UI thread; shot is a separate bitmap, so
        // drawing can go on meanwhile.
        new Thread(() -> {
            boolean ok;
            folder.mkdirs();
            // The current time in milliseconds gives each save its own file name.
            File file = new File(folder, "paint_" + System.currentTimeMillis() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // compress returns false on failure, and an exception is treated the same way.
                ok = shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                ok = false;
            }
            final boolean saved = ok;
            post(() -> {
                if (saved) onSaved.run();
                onDone.run();
            });
        }).start();
    }
}
