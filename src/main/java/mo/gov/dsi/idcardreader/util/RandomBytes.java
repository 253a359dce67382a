/*
 * Supplies cryptographically strong random byte arrays from one shared SecureRandom; a length of 0
 * gives an empty array.
 */
package mo.gov.dsi.idcardreader.util;

import java.security.SecureRandom;

public class RandomBytes {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static byte[] generate(int len) {

        byte[] randomBytes = new byte[len];
        RANDOM.nextBytes(randomBytes);

        return randomBytes;
    }
}
