package mo.gov.dsi.idcardreader.util;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a request for the server as CryptoNetwork does: a fresh AES key travels under the
 * server's RSA public key (PublicKeyInfo JSON), the request and the challenge it answers travel
 * under the AES key. The same key then serves as the session channel that replies are decoded with.
 */
public class MessageEncryptor {

    /**
     * sessionKey may be null: a fresh 32-byte key is made. The encoded message is the JSON of
     * keyId, skey (the key under RSA) and msg (the challenge and the message under the key).
     */
    public EncryptedPayload encrypt(String challenge, String pubKeyJson, byte[] sessionKey, String message) {
        try {
            PublicKeyInfo keyInfo = new PublicKeyInfo().parse(pubKeyJson);
            // A given sessionKey is reused as it is. A made key of 32 bytes gives AES-256.
            byte[] key = sessionKey == null ? RandomBytes.generate(32) : sessionKey;
            AesChannel channel = new AesChannel(key);

            Map m = new HashMap();
            m.put("challenge", challenge);
            m.put("data", message);
            // The challenge and the message are encrypted together under the session key.
            String msg = channel.encode(JsonUtils.toJson(m));

            // RSA wraps only the key. With PKCS#1 padding, RSA carries at most the modulus size
            // minus 11 bytes, e.g. 245 bytes for a 2048-bit key.
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, keyInfo.getPublicKey());
            m = new HashMap();
            m.put("keyId", keyInfo.getKeyId());
            m.put("skey", Base64Utils.encodeBase64(rsa.doFinal(key)));
            m.put("msg", msg);
            // The channel is returned so replies to this request are decoded with the same key.
            return new EncryptedPayload(JsonUtils.toJson(m), channel);
        } catch (GeneralSecurityException e) {
            throw RuntimeExceptions.wrap(e);
        }
    }

    public static class EncryptedPayload {
        private final String encodedMessage;
        private final Codec channel;

        EncryptedPayload(String encodedMessage, Codec channel) {
            this.encodedMessage = encodedMessage;
            this.channel = channel;
        }

        public String getEncodedMessage() {
            return encodedMessage;
        }

        public Codec getChannel() {
            return channel;
        }
    }

    /**
     * AES-CBC under the session key; each message is Base64 of a random 16-byte IV followed by the
     * ciphertext.
     */
    static class AesChannel implements Codec {
        private final SecretKeySpec key;

        AesChannel(byte[] key) {
            this.key = new SecretKeySpec(key, "AES");
        }

        @Override
        public String encode(String plain) {
            try {
                // A new random IV per message, so equal texts encode differently.
                byte[] iv = RandomBytes.generate(16);
                byte[] body = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plain.getBytes("utf-8"));
                // The IV fills bytes 0 to 15 and the ciphertext follows. For example, a 20-byte
                // text pads to 32 bytes, giving 48 bytes and 64 Base64 characters.
                byte[] out = new byte[16 + body.length];
                System.arraycopy(iv, 0, out, 0, 16);
                System.arraycopy(body, 0, out, 16, body.length);
                return Base64Utils.encodeBase64(out);
            } catch (Exception e) {
                throw RuntimeExceptions.wrap(e);
            }
        }

        @Override
        public String decode(String encoded) {
            try {
                // Surrounding whitespace is dropped. Input shorter than 16 bytes fails and is
                // rethrown unchecked.
                byte[] in = Base64Utils.decodeBase64(encoded.trim());
                byte[] iv = new byte[16];
                System.arraycopy(in, 0, iv, 0, 16);
                return new String(cipher(Cipher.DECRYPT_MODE, iv).doFinal(in, 16, in.length - 16), "utf-8");
            } catch (Exception e) {
                throw RuntimeExceptions.wrap(e);
            }
        }

        private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
            // A new Cipher per call, because a Cipher holds state between init and doFinal.
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(mode, key, new IvParameterSpec(iv));
            return c;
        }
    }
}
