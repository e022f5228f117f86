// Stand-in for uCrop's crop screen (com.yalantis.ucrop, not served by any registry): a screen without
// UI that does the crop at once. It reads the source image (file:// or through the ContentResolver),
// turns it upright from its EXIF orientation, keeps the centre at the requested aspect ratio, scales it
// down to the maximum size, writes it to the destination Uri and finishes with RESULT_OK and the output
// Uri, or with UCrop.RESULT_ERROR and the cause. Declare it in the manifest (no AppCompat theme needed).
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        try {
            Uri output = crop(request);
            Intent result = new Intent();
            result.putExtra(UCrop.EXTRA_OUTPUT_URI, output);
            result.putExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, lastWidth);
            result.putExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, lastHeight);
            setResult(RESULT_OK, result);
        } catch (Exception | OutOfMemoryError e) {
            Intent result = new Intent();
            result.putExtra(UCrop.EXTRA_ERROR, new IOException("Crop failed: " + e));
            setResult(UCrop.RESULT_ERROR, result);
        }
        finish();
    }

    private int lastWidth;
    private int lastHeight;

    @SuppressWarnings("deprecation")
    private Uri crop(Intent request) throws IOException {
        Uri source = request.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri destination = request.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        if (source == null || destination == null) throw new IOException("Source or destination Uri missing");
        float ratioX = request.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0f);
        float ratioY = request.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0f);
        int maxX = request.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0);
        int maxY = request.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0);
        String formatName = request.getStringExtra(UCrop.Options.EXTRA_COMPRESSION_FORMAT_NAME);
        Bitmap.CompressFormat format = formatName == null
                ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.valueOf(formatName);
        int quality = request.getIntExtra(UCrop.Options.EXTRA_COMPRESSION_QUALITY, 90);

        // Size first, to decode no more pixels than the result needs.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = open(source)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Not an image: " + source);
        int limit = Math.max(maxX, maxY);
        int sample = 1;
        if (limit > 0) {
            while (Math.min(bounds.outWidth, bounds.outHeight) / (sample * 2) >= limit) sample *= 2;
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sample;
        Bitmap bitmap;
        try (InputStream in = open(source)) {
            bitmap = BitmapFactory.decodeStream(in, null, decode);
        }
        if (bitmap == null) throw new IOException("Cannot decode " + source);

        int degrees = 0;
        try (InputStream in = open(source)) {
            int orientation = new ExifInterface(in).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) degrees = 90;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) degrees = 180;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) degrees = 270;
        } catch (Exception ignored) {
            // No EXIF data (PNG, or a stream ExifInterface cannot read): keep it as it is.
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Centre crop to the aspect ratio, measured on the upright image.
        int uprightW = degrees % 180 == 0 ? w : h;
        int uprightH = degrees % 180 == 0 ? h : w;
        int cropW = uprightW;
        int cropH = uprightH;
        if (ratioX > 0f && ratioY > 0f) {
            float ratio = ratioX / ratioY;
            if (uprightW > uprightH * ratio) cropW = Math.max(1, Math.round(uprightH * ratio));
            else cropH = Math.max(1, Math.round(uprightW / ratio));
        }
        float scale = 1f;
        if (maxX > 0) scale = Math.min(scale, maxX / (float) cropW);
        if (maxY > 0) scale = Math.min(scale, maxY / (float) cropH);
        // The crop rectangle in the stored (not yet rotated) bitmap.
        int srcW = degrees % 180 == 0 ? cropW : cropH;
        int srcH = degrees % 180 == 0 ? cropH : cropW;
        int left = (w - srcW) / 2;
        int top = (h - srcH) / 2;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        matrix.postScale(scale, scale);
        Bitmap result = Bitmap.createBitmap(bitmap, left, top, srcW, srcH, matrix, true);

        try (OutputStream out = openOutput(destination)) {
            if (!result.compress(format, quality, out)) throw new IOException("Cannot write " + destination);
        }
        lastWidth = result.getWidth();
        lastHeight = result.getHeight();
        if (result != bitmap) result.recycle();
        bitmap.recycle();
        return destination;
    }

    private InputStream open(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) return new FileInputStream(new File(uri.getPath()));
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("Cannot open " + uri);
        return in;
    }

    private OutputStream openOutput(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            return new FileOutputStream(file);
        }
        OutputStream out = getContentResolver().openOutputStream(uri);
        if (out == null) throw new IOException("Cannot write " + uri);
        return out;
    }
}
