package ir.zallemex.supermarket.invoice.utils;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bytes a thermal printer gets for a receipt image: ESC/POS 24-dot bands, dark pixels set. */
@RunWith(RobolectricTestRunner.class)
public class ThermalPrintEncoderTest {
    @Test
    public void encodesDarkPixelsIntoTwentyFourDotBands() {
        Bitmap receipt = Bitmap.createBitmap(2, 30, Bitmap.Config.ARGB_8888);
        receipt.eraseColor(Color.WHITE);
        receipt.setPixel(0, 0, Color.BLACK);   // band 1, column 0, top bit of the first byte
        receipt.setPixel(1, 9, Color.RED);     // red is dark: band 1, column 1, second byte, bit 6
        receipt.setPixel(1, 25, Color.GREEN);  // green is light: prints blank
        receipt.setPixel(0, 29, Color.BLACK);  // band 2, column 0, first byte, bit 2

        ThermalPrintEncoder encoder = new ThermalPrintEncoder();
        byte[] bytes = encoder.toPrintBytes(encoder.toPixelMatrix(receipt));

        byte[] expected = {
                27, 0x33, 24,
                0x1B, 0x2A, 33, 2, 0, (byte) 0x80, 0, 0, 0, 0x40, 0, 0xA,
                0x1B, 0x2A, 33, 2, 0, 0x04, 0, 0, 0, 0, 0, 0xA,
                27, 0x33, 24};
        assertArrayEquals(Arrays.toString(bytes), expected, bytes);
    }
}
