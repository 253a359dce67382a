/*
 * Stand-in for the native OCR engine (dalravex.exocrengine.DALRAVEXEngine, a JNI library). It finds
 * the card as the bounding box of the frame's bright pixels, and reads the card's printed text from
 * a QR code on it with ZXing, written out as NUL-terminated GBK text the way the callers read it.
 * Corners go out as top-left, top-right, bottom-left, bottom-right x,y pairs; all zero means no card.
 */
package dalravex.exocrengine;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.charset.Charset;
import java.util.Collections;

public class DALRAVEXEngine {

    public static final int TYPE_IDCARD = 1;
    public static final int TYPE_VECARD = 2;
    public static final int TYPE_DRCARD = 3;
    public static final int TYPE_IDCARD_TMP = 4;
    public static final int TYPE_GAJMLWNDTXZ00 = 5;
    public static final int TYPE_GAJMLWNDTXZ13 = 6;
    public static final int TYPE_TWJMLWNDTXZ15 = 7;
    public static final int TYPE_PASSPORT = 8;
    public static final int TYPE_VECARD_2RDPAGE = 9;
    public static final int TYPE_QYYYZZ3IN1 = 10;
    public static final int TYPE_HKIDCARD = 11;
    public static final int TYPE_BEIJINGTONG = 12;
    public static final int TYPE_IDCARDFOREGIN = 13;
    public static final int TYPE_GANGAOTAI = 14;
    public static final int TYPE_IDCARDAOMEN = 15;

    /** A pixel at least this bright belongs to the card. */
    private static final int CARD_LUMA = 128;

    /**
     * This engine has a single image mode, so the mode and level change nothing.
     */
    public static void nativeSetExtractImageMode2(int mode, int level) {
    }

    public static void nativeNV21toRGB888(byte[] nv21, int w, int h, byte[] rgb) {
        int frameSize = w * h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int luma = nv21[y * w + x] & 0xff;
                int uv = frameSize + (y >> 1) * w + (x & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                int i = (y * w + x) * 3;
                rgb[i] = (byte) clamp(luma + 1.402f * v);
                rgb[i + 1] = (byte) clamp(luma - 0.344f * u - 0.714f * v);
                rgb[i + 2] = (byte) clamp(luma + 1.772f * u);
            }
        }
    }

    public static int nativeDetectCardQuad(byte[] rgb, int w, int h, double[] quad, int flag) {
        return detect(toArgb(rgb, w, h), w, h, quad);
    }

    public static int nativeDetectCardQuadStill(Bitmap image, double[] quad, int flag) {
        return detect(pixels(image), image.getWidth(), image.getHeight(), quad);
    }

    /**
     * Mean absolute difference between horizontal neighbours of the luma plane in the rectangle:
     * sharp print gives a high score, a blurred or empty frame a low one.
     */
    public static float nativeGetFocusScore(byte[] nv21, int w, int h, int left, int top, int width, int height) {
        long sum = 0;
        for (int y = top; y < top + height; y++)
            for (int x = left + 1; x < left + width; x++)
                sum += Math.abs((nv21[y * w + x] & 0xff) - (nv21[y * w + x - 1] & 0xff));
        return width > 1 && height > 0 ? (float) sum / ((width - 1) * height) : 0f;
    }

    /**
     * 1 when more than 2 % of the rectangle's luma is at or above the threshold (glare), else 0.
     */
    public static int nativeISImageReflective(byte[] nv21, int w, int h, int left, int top, int width, int height, int threshold) {
        int bright = 0;
        for (int y = top; y < top + height; y++)
            for (int x = left; x < left + width; x++)
                if ((nv21[y * w + x] & 0xff) >= threshold)
                    bright++;
        return bright * 50 > width * height ? 1 : 0;
    }

    public static Bitmap nativeRecoCardQuad(byte[] rgb, int w, int h, double[] quad, byte[] text, int textLength, int flag, int cardType) {
        return recognize(toArgb(rgb, w, h), w, h, quad, text, textLength);
    }

    public static Bitmap nativeRecoCardQuadStill(Bitmap image, double[] quad, byte[] text, int textLength, int flag, int cardType, int[] key) {
        return recognize(pixels(image), image.getWidth(), image.getHeight(), quad, text, textLength);
    }

    public static Bitmap nativeRecoIDCardV3StillImage(Bitmap image, int rotate, int flag, byte[] text, int textLength, int[] key) {
        return recognizeStill(image, text, textLength);
    }

    public static Bitmap nativeRecoDRCardV3StillImage(Bitmap image, int rotate, int flag, byte[] text, int textLength, int[] key) {
        return recognizeStill(image, text, textLength);
    }

    public static Bitmap nativeRecoVECardV3StillImage(Bitmap image, int rotate, int flag, byte[] text, int textLength, int[] key) {
        return recognizeStill(image, text, textLength);
    }

    private static Bitmap recognizeStill(Bitmap image, byte[] text, int textLength) {
        int[] argb = pixels(image);
        double[] quad = new double[8];
        if (detect(argb, image.getWidth(), image.getHeight(), quad) == 0)
            return null;
        return recognize(argb, image.getWidth(), image.getHeight(), quad, text, textLength);
    }

    /**
     * Crops the quad's bounding box and reads the QR code printed on it; returns the crop, or null
     * when no text could be read. An engine that was never initialised reads nothing.
     */
    private static Bitmap recognize(int[] argb, int w, int h, double[] quad, byte[] text, int textLength) {
        if (!EngineInfo.isInitialized())
            return null;
        int left = (int) Math.max(0, Math.min(quad[0], quad[4]));
        int top = (int) Math.max(0, Math.min(quad[1], quad[3]));
        int right = (int) Math.min(w - 1, Math.max(quad[2], quad[6]));
        int bottom = (int) Math.min(h - 1, Math.max(quad[5], quad[7]));
        int cw = right - left + 1;
        int ch = bottom - top + 1;
        if (cw < 2 || ch < 2)
            return null;
        int[] crop = new int[cw * ch];
        for (int y = 0; y < ch; y++)
            System.arraycopy(argb, (top + y) * w + left, crop, y * cw, cw);
        String read;
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(cw, ch, crop)));
            read = new QRCodeReader().decode(bitmap, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (ReaderException e) {
            return null;
        }
        byte[] bytes = read.getBytes(Charset.forName("GBK"));
        int n = Math.min(bytes.length, textLength - 1);
        System.arraycopy(bytes, 0, text, 0, n);
        text[n] = 0;
        return Bitmap.createBitmap(crop, cw, ch, Bitmap.Config.ARGB_8888);
    }

    /**
     * Bounding box of the bright pixels; none (all zero) when they cover under 2 % of the image.
     */
    private static int detect(int[] argb, int w, int h, double[] quad) {
        int left = w, top = h, right = -1, bottom = -1, count = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = argb[y * w + x];
                int luma = (((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000;
                if (luma >= CARD_LUMA) {
                    count++;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (count * 50 < w * h) {
            java.util.Arrays.fill(quad, 0);
            return 0;
        }
        double[] found = {left, top, right, top, left, bottom, right, bottom};
        System.arraycopy(found, 0, quad, 0, 8);
        return 1;
    }

    private static int[] toArgb(byte[] rgb, int w, int h) {
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++)
            argb[i] = 0xff000000 | (rgb[i * 3] & 0xff) << 16 | (rgb[i * 3 + 1] & 0xff) << 8 | (rgb[i * 3 + 2] & 0xff);
        return argb;
    }

    private static int[] pixels(Bitmap image) {
        int[] argb = new int[image.getWidth() * image.getHeight()];
        image.getPixels(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return argb;
    }

    private static int clamp(float value) {
        return value < 0 ? 0 : value > 255 ? 255 : (int) value;
    }
}
