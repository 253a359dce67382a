/*
 * Holds an RSA public key read from JSON. parse extracts keyId and the hex-encoded modulus and
 * public exponent, builds the key through KeyFactory, and returns this, so a new instance can be
 * parsed and used in one expression. getPublicKey returns null until parse has succeeded.
 */
package mo.gov.dsi.idcardreader.util;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Map;

public class PublicKeyInfo implements Serializable {

    private String keyId;
    private RSAPublicKey publicKey;


    private void buildPublicKey(String modulusHex, String publicExpHex) {
        // Build public key
        BigInteger modulus = new BigInteger(modulusHex, 16);
        // Radix 16, so publicExpHex 10001 becomes 65537; a missing field passes null and
        // BigInteger throws NullPointerException.
        BigInteger publicExp = new BigInteger(publicExpHex, 16);
        RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(modulus, publicExp);
        KeyFactory kf = null;
        try {
            kf = KeyFactory.getInstance("RSA");
            publicKey = (RSAPublicKey) kf.generatePublic(publicKeySpec);
        } catch (Exception e) {
            throw RuntimeExceptions.wrap(e);
        }
    }

    public RSAPublicKey getPublicKey() {
        return publicKey;
    }


    public PublicKeyInfo parse(String json) {
        Map parsed = JsonUtils.parseJson(json);

        // Blank json makes parseJson return null, so this line throws NullPointerException; a
        // non-string keyId fails the cast.
        keyId = (String) parsed.get("keyId");

        buildPublicKey((String) parsed.get("modulusHex"), (String) parsed.get("publicExpHex"));

        return this;
    }

    public String getKeyId() {
        return keyId;
    }

}
