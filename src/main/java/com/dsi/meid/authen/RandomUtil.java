/*
 * Returns a new array of the requested length, filled from a fresh SecureRandom.
 */
package com.dsi.meid.authen;

import java.security.SecureRandom;

public class RandomUtil {
	public static byte[] randomBytes(int length) {
		byte[] randomData = new byte[length];
		new SecureRandom().nextBytes(randomData);
		
		return randomData;
	}
}
