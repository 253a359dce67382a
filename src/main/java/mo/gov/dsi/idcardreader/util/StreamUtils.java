/*
 * Reads a whole input stream into bytes or text, always closing the stream, and turns any read or
 * decoding failure into an unchecked exception.
 */
package mo.gov.dsi.idcardreader.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class StreamUtils {
    public static String readString(InputStream input, String charset) {
        try {
            byte[] bytes = readBytes(input);
            if (bytes == null) return null;
            // An unknown charset name throws UnsupportedEncodingException, which is rethrown
            // unchecked.
            return new String(bytes, charset);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] readBytes(InputStream input) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            byte[] b = new byte[1024];
            int len = -1;
            // read returns 0 only for an empty buffer, so with 1024 bytes the loop ends at end of
            // stream, when read returns -1.
            while ((len = input.read(b)) > 0) {
                output.write(b, 0, len);
            }

            return output.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            try {
                // Closing here takes ownership of the stream from the caller; close errors are
                // ignored so they cannot replace the result or the read error.
                input.close();
            } catch (Exception e1) {
            }
        }
    }

    public static String readUtf8(InputStream s) {
        return StreamUtils.readString(s, "utf-8");
    }
}
