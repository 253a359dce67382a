/*
 * Android resource identifiers for the base theme and the application theme.
 */
package com.dsi.meid.authen;

public final class R$style {
	public static final int AppBaseTheme = 0x7f050000;
	public static final int AppTheme = 0x7f050001;
}
