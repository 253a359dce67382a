/*
 * Outcome of an authentication: error code, localized message, retry hint and encoded data.
 */
package com.dsi.meid.authen;

public interface AuthResult {
	public String getCode();
	public String getMessage(String lang);
	public String getRetry();
	public String getData();
}
