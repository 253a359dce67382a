/*
 * Android resource identifier for the launcher icon drawable.
 */
package com.dsi.meid.authen;

public final class R$drawable {
	public static final int ic_launcher = 0x7f020000;
}
