/*
 * Holder for attribute resource identifiers; it declares no members.
 */
package com.dsi.meid.authen;

public final class R$attr {
}
