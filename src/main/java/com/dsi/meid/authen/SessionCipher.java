/*
 * Encrypts outgoing strings and decrypts encoded incoming strings for one session.
 */
package com.dsi.meid.authen;

public interface SessionCipher {
    public String encrypt(String plainText);
    public String decrypt(String encodedCipherText);
}
