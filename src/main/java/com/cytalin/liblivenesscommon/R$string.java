/*
 * Holds the generated integer resource id for the library's app name string.
 */
package com.cytalin.liblivenesscommon;

public final class R$string {
    public static final int app_name = 2131820576;

    private R$string() {
    }
}
