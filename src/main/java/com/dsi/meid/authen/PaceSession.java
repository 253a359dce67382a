package com.dsi.meid.authen;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opens the encrypted session with the server: a fresh AES key travels under the server's RSA
 * public key (RsaKeyInfo JSON), the PIN and the challenge it answers travel under that key, and the
 * key becomes the session cipher for the rest of the dialogue.
 */
public class PaceSession {

    /**
     * sessionKey may be null: a fresh 32-byte key is made. The encrypted PIN is the JSON of keyId,
     * skey (the key under RSA) and msg (the challenge and the PIN under the key).
     */
    public PaceResult establish(String challenge, String pubKeyJson, byte[] sessionKey, String pin) {
        try {
            RsaKeyInfo keyInfo = new RsaKeyInfo().fromJson(pubKeyJson);
            // A caller's key must be 16, 24 or 32 bytes for AES; the fresh one is 32 bytes, giving
            // AES-256.
            byte[] key = sessionKey == null ? RandomUtil.randomBytes(32) : sessionKey;
            AesCipher cipher = new AesCipher(key);

            // The challenge travels with the PIN in one ciphertext, so the server can tie the PIN
            // to the challenge it issued.
            Map m = new HashMap();
            m.put("challenge", challenge);
            m.put("pin", pin);
            String msg = cipher.encrypt(JsonUtil.toJson(m));

            // PKCS#1 padding needs 11 spare bytes, so the 32-byte key needs a modulus of at least
            // 43 bytes (344 bits).
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, keyInfo.getPublicKey());
            m = new HashMap();
            m.put("keyId", keyInfo.getKeyId());
            // The raw key, not its Base64 form, is what goes under RSA.
            m.put("skey", CodecUtil.encodeBase64(rsa.doFinal(key)));
            m.put("msg", msg);
            // The returned cipher keeps the same key for the rest of the session.
            return new PaceResult(JsonUtil.toJson(m), cipher);
        } catch (GeneralSecurityException e) {
            throw ExceptionUtil.toRuntimeException(e);
        }
    }

    public static class PaceResult {
        private final String encryptedPin;
        private final SessionCipher cipher;

        PaceResult(String encryptedPin, SessionCipher cipher) {
            this.encryptedPin = encryptedPin;
            this.cipher = cipher;
        }

        public String getEncryptedPin() {
            return encryptedPin;
        }

        public SessionCipher getCipher() {
            return cipher;
        }
    }

    /**
     * AES-CBC under the session key; each message is Base64 of a random 16-byte IV followed by the
     * ciphertext.
     */
    static class AesCipher implements SessionCipher {
        private final SecretKeySpec key;

        AesCipher(byte[] key) {
            this.key = new SecretKeySpec(key, "AES");
        }

        public String encrypt(String plainText) {
            try {
                // A fresh IV per message means equal plaintexts give different ciphertexts.
                byte[] iv = RandomUtil.randomBytes(16);
                byte[] body = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plainText.getBytes("utf-8"));
                // Example: 20 bytes of UTF-8 pad to a 32-byte body, so out is 48 bytes and 64
                // Base64 characters.
                byte[] out = new byte[16 + body.length];
                System.arraycopy(iv, 0, out, 0, 16);
                System.arraycopy(body, 0, out, 16, body.length);
                return CodecUtil.encodeBase64(out);
            } catch (Exception e) {
                throw ExceptionUtil.toRuntimeException(e);
            }
        }

        public String decrypt(String encodedCipherText) {
            try {
                byte[] in = CodecUtil.decodeBase64(encodedCipherText);
                byte[] iv = new byte[16];
                // Input shorter than 16 bytes fails here. Like any decrypt error, it goes through
                // ExceptionUtil.toRuntimeException and the result is thrown.
                System.arraycopy(in, 0, iv, 0, 16);
                return new String(cipher(Cipher.DECRYPT_MODE, iv).doFinal(in, 16, in.length - 16), "utf-8");
            } catch (Exception e) {
                throw ExceptionUtil.toRuntimeException(e);
            }
        }

        private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
            // A new Cipher per call, so one AesCipher can serve concurrent calls.
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(mode, key, new IvParameterSpec(iv));
            return c;
        }
    }
}
