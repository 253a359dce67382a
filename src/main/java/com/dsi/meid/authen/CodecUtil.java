/*
 * Converts bytes to and from Base64 and lowercase hex for request and response payloads.
 */
package com.dsi.meid.authen;

import android.util.Base64;

public class CodecUtil {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static String encodeBase64(byte[] rawData) {
        // Removes the line breaks that Base64.DEFAULT inserts, so the result is a single line.
        return Base64.encodeToString(rawData, Base64.DEFAULT)
                   .replace("\r", "").replace("\n", "");
    }

    public static byte[] decodeBase64(String encodedData) {
        return Base64.decode(encodedData, Base64.DEFAULT);
    }

    public static String toHex(byte[] rawData) {
        // A null array maps to null and an empty array to an empty string.
        if(rawData == null)
            return null;
        
        if(rawData.length == 0)
            return "";
        
        StringBuffer strBuf = new StringBuffer();
        
        for(int i=0; i< rawData.length; i++) {
            byte oneByte = rawData[i];
            
            // Masking after the shift removes sign extension, so the byte 0xA5 (-91) gives 'a' and
            // then '5'.
            strBuf.append(HEX_DIGITS[(oneByte >> 4)   & 0x0F]);
            strBuf.append(HEX_DIGITS[ oneByte         & 0x0F]);
        }

        return strBuf.toString();
    }

    /**
     * Each pair of characters is parsed in base 16, so "7f" gives 127 and "ff" gives -1. An odd
     * length throws ArrayIndexOutOfBoundsException, and a non-hex character throws
     * NumberFormatException.
     */
    public static byte[] fromHex(String hexString) {
        final char[] hexDigits = hexString.toCharArray();
        final byte[] rawData = new byte[hexDigits.length / 2];

        char[] hexHalf = new char[2];

        for(int i=0, start=0; i<hexDigits.length; i+=2, start++) {
            hexHalf[0] = hexDigits[ i ];
            hexHalf[1] = hexDigits[i+1];

            rawData[start] = (byte) Integer.parseInt(String.valueOf(hexHalf), 16);
        }

        return rawData;
    }
}
