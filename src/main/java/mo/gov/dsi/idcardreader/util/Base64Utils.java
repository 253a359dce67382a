/*
 * Wraps Android Base64 so encoding yields one unbroken line of text, and decoding accepts the
 * standard alphabet back into bytes.
 */
package mo.gov.dsi.idcardreader.util;

import android.util.Base64;

public class Base64Utils {
    static final private char HEX_ARRAY[] = "0123456789abcdef".toCharArray();

    public static String encodeBase64(byte[] bytes) {
        // The DEFAULT flag breaks output every 76 characters; stripping CR and LF joins it into a
        // single line.
        return Base64.encodeToString(bytes, Base64.DEFAULT).replace("\r", "").replace("\n", "");
    }

    public static byte[] decodeBase64(String base64String) {
        return Base64.decode(base64String, Base64.DEFAULT);
    }
}
