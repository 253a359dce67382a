/*
 * Holds an RSA public key and its key id, read from JSON that gives the modulus and the exponent
 * as hex strings.
 */
package com.dsi.meid.authen;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Map;

public class RsaKeyInfo implements Serializable {
	private RSAPublicKey publicKey;
	private String       keyId;
	
	/**
	 * Both strings are parsed in base 16 as positive BigIntegers, so the exponent "10001" gives
	 * 65537. KeyFactory builds the key, and its checked exceptions are rethrown unchecked.
	 */
	private void buildPublicKey(String modulusHex, String publicExpHex) {
		RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(new BigInteger(modulusHex,  16),
		  								        				      new BigInteger(publicExpHex, 16));
		try {
			publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(rsaPublicKeySpec);
		}
		catch(Exception exception) {
			throw ExceptionUtil.toRuntimeException(exception);
		}
	}
	
	/**
	 * Fills this instance in place and returns it. keyId is set before the key is built, so a bad
	 * modulus leaves keyId set and publicKey unchanged. Blank text makes parseJson return null,
	 * and the get then throws.
	 */
	public RsaKeyInfo fromJson(String jsonData) {
		Map jsonMap = JsonUtil.parseJson(jsonData);
		
		this.keyId = (String) jsonMap.get("keyId");
		
	    buildPublicKey(
	        (String) jsonMap.get("modulusHex"), 
		    (String) jsonMap.get("publicExpHex"));
	
	    return this;
	}
	
	public RSAPublicKey getPublicKey() {
		return publicKey;
	}
	
	public String getKeyId() {
		return keyId;
	}
}
