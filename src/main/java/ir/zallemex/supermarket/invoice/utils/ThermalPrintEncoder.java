/*
 * Turns an Android Bitmap into ESC/POS bit-image bytes for a thermal printer. Callers first build
 * a [y][x] ARGB matrix with toPixelMatrix and then pass it to toPrintBytes. toPrintBytes cuts the
 * matrix into 24-row bands and packs each column of a band into three bytes through columnBytes
 * and isDark.
 */
package ir.zallemex.supermarket.invoice.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

public class ThermalPrintEncoder {
    private int rgbAt(Bitmap bitmap, int x, int y) {
        int pixel = bitmap.getPixel(x, y);
        return Color.argb(Color.alpha(pixel), Color.red(pixel), Color.green(pixel), Color.blue(pixel));
    }

    private static final byte[] lineFeedCommand = new byte[]{0xA};

    private static final byte[] cutCommand = new byte[]{(byte) 0x1d, 'V', 0};

    /* array of bytes to initialize the printer */
    private static final byte[] initCommand = new byte[]{
            27,
            64,
    };

    /* array of bytes to write prefix for image */
    private static final byte[] bitmapHeaderCommand = new byte[]{
            0x1B,
            0x2A,
            33
    };

    /**
     * ESC 3 with 24 sets the line feed height to match the 24-row band, so each band meets the
     * next one.
     */
    private static final byte[] lineSpacingCommand = new byte[]{
            27,
            0x33,
            24
    };

    /**
     * left is the band's top row, and byte k holds rows left+8k to left+8k+7, with the top row in
     * the highest bit. Rows past the end stay 0, so a 50-row image's last band (left 48) sets only
     * the top two bits of byte 0.
     */
    private byte[] columnBytes(int left, int column, int[][] pixels) {

        byte[] columnBytes = new byte[]{0, 0, 0};
        for (int k = 0; left + k < left + 24 && k < 3; k++) {
            byte thisByte = 0;
            for (int bit = 0; bit < 8; bit++) {
                if (left + 8 * k + bit < pixels.length) {
                    thisByte |= (byte) ((isDark(pixels[left + 8 * k + bit][column]) ? 1 : 0) << (7 - bit));
                }
            }
            columnBytes[k] = thisByte;
        }
        return columnBytes;
    }

    /**
     * Uses weighted brightness: pure red (255,0,0) gives 76 and prints dark, while pure green
     * gives 149 and stays light.
     */
    private boolean isDark(int color) {
        int alpha = (color >> 24) & 0xFF;

        if (alpha != 0xFF)
            return false;
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        // Calculate the brightness of the color
        int brightness = (int) (red * 0.299 + green * 0.587 + blue * 0.114);
        // If the brightness is less than 127, it's a dark color
        return brightness < 127;
    }

    /**
     * Indexed as [y][x], rows first. rgbAt keeps the alpha channel, so pixels that are not fully
     * opaque count as light in isDark.
     */
    public int[][] toPixelMatrix(Bitmap bitmap) {
        int[][] result = new int[bitmap.getHeight()][bitmap.getWidth()];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                result[y][x] = rgbAt(bitmap, x, y);
            }
        }
        return result;
    }

    public byte[] toPrintBytes(int[][] pixels2d) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            output.write(lineSpacingCommand);
            // Each pass emits one band: the header, the width, three bytes per column, then a line
            // feed. An empty matrix yields only the two spacing commands.
            for (int top = 0; top < pixels2d.length; top += 24) {
                output.write(bitmapHeaderCommand);
                // Width is sent low byte first, so 384 columns become 0x80, 0x01; the band's first
                // row sets the width.
                output.write(new byte[]{(byte) (pixels2d[top].length), (byte) (pixels2d[top].length >> 8)});
                for (int column = 0; column < pixels2d[top].length; column++)
                    output.write(columnBytes(top, column, pixels2d));
                output.write(lineFeedCommand);
            }
            output.write(lineSpacingCommand);
        } catch (Exception exxx) {
            exxx.getStackTrace();
        }
        // If a write throws, the catch drops the exception and the bytes written so far are
        // returned.
        return output.toByteArray();
    }
}
