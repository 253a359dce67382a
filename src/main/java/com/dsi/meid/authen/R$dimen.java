/*
 * Android resource identifiers for the horizontal and vertical activity margins.
 */
package com.dsi.meid.authen;

public final class R$dimen {
	public static final int activity_horizontal_margin = 0x7f040000;
	public static final int activity_vertical_margin = 0x7f040001;
}
