/*
 * Renders text as an 800 by 800 pixel QR code bitmap with a logo over its centre. ZXing produces
 * the module matrix, which is copied pixel by pixel onto a white RGB_565 bitmap. The logo resource
 * is then drawn at its own size in the middle. Returns null when encoding fails, for example when
 * the content is too long for a QR code.
 */
package mo.gov.dsi.idcardreader.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

import mo.gov.dsi.idcardreader.R;

public class QrCodeUtils {
    public static Bitmap createQrCode(Context context, String content) {

        try {
// generate an 800x800 QR code
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // MARGIN 1 keeps the quiet zone to one module instead of the library's wider default;
            // level L is the lowest error correction, leaving the most room for data.
            hints.put(EncodeHintType.MARGIN, 1);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
            // ZXing scales the code to fill the requested size, so the matrix is 800 wide; longer
            // content means more, smaller modules.
            BitMatrix qrBitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 800, 800, hints);

            int mWidth = qrBitMatrix.getWidth();
            // Only the width sizes the square bitmap, which works because width and height were
            // both requested as 800.
            Bitmap mBitmap = Bitmap.createBitmap(mWidth, mWidth, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(mBitmap);
            canvas.drawColor(Color.WHITE);

            for (int i = 0; i < mWidth; i++) {
                for (int j = 0; j < mWidth; j++) {
                    if (qrBitMatrix.get(i, j)) {
                        // Paint the set modules black
                        mBitmap.setPixel(i, j, Color.BLACK);
                    }
                }
            }

            Paint mPaint = new Paint();

            // Put a logo in the middle of the code.
            Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.dsi);

            // Draw image
            Rect rect = new Rect(0, 0, logo.getWidth(), logo.getHeight());
            // The centre 400 is half of 800 and depends on that size; a 100 by 60 logo, for
            // example, lands at left 350, top 370, right 450, bottom 430.
            Rect dest = new Rect(400 - logo.getWidth() / 2,
                    400 - logo.getHeight() / 2,
                    400 - logo.getWidth() / 2 + logo.getWidth(),
                    400 - logo.getHeight() / 2 + logo.getHeight());
            canvas.drawBitmap(logo, rect, dest, mPaint);

            return mBitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }

        // Reached only after a WriterException, which is printed.
        return null;
    }
}
