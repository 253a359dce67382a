/*
 * Android resource identifier for the NFC technology filter XML resource.
 */
package com.dsi.meid.authen;

public final class R$xml {
	public static final int nfc_tech_filter = 0x7f030000;
}
