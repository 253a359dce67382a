/*
 * Checks that the QR code QrCodeUtils.createQrCode draws, with a logo over its middle, still
 * decodes with ZXing to the exact text it was made from.
 */
package mo.gov.dsi.idcardreader.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes Robolectric really draw the bitmap, so getPixels returns the painted
 * modules and logo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeUtilsTest {

    @Test
    public void qrWithLogoReadsBack() throws Exception {
        String content = "https://api.example/eid/consent?code=A1B2C3";
        Bitmap qr = QrCodeUtils.createQrCode(RuntimeEnvironment.getApplication(), content);
        int w = qr.getWidth(), h = qr.getHeight();
        int[] pixels = new int[w * h];
        qr.getPixels(pixels, 0, w, 0, 0, w, h);
        // the logo sits in the middle
        int centre = pixels[400 * w + 400];
        // Blue above red by more than 60 shows the logo, not a black or white module, covers the
        // centre; index 400 * w + 400 needs a bitmap at least 401 pixels each way.
        assertTrue(Color.blue(centre) > Color.red(centre) + 60);
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels)))).getText();
        assertEquals(content, read);
    }
}
