/*
 * Checks that BarcodeGenerator encodes a text into a QR bitmap of the requested size, delivered
 * through a callback. It reads the pixels back with ZXing's QRCodeReader and expects the same
 * text.
 */
package com.brirotro.sdk.barcode3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeGeneratorTest {

    @Test
    public void theQrCodeOfTheGatewaySerialReadsBackAsTheSerial() throws Exception {
        AtomicReference<Bitmap> result = new AtomicReference<>();
        // 200 is the side length in pixels; the width assertion below checks it.
        new BarcodeGenerator().generateQrCodeAsync(RuntimeEnvironment.getApplication(), "GW-0042", 200, result::set);

        // The bitmap is encoded on a worker thread and handed over on the main looper.
        for (int i = 0; i < 200 && result.get() == null; i++) {
            // The sleep gives the worker thread time to encode, and idle then runs the hand-over
            // posted to Robolectric's main looper. 200 rounds of 20 ms cap the wait at about 4 s.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap bitmap = result.get();
        assertNotNull(bitmap);
        assertEquals(200, bitmap.getWidth());

        // getPixels fills the array row by row as ARGB ints, which is the form RGBLuminanceSource
        // takes. HybridBinarizer then reduces it to black and white for the decoder.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        assertEquals("GW-0042", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
    }
}
