/*
 * Null-safe string helpers for truncation, blank checks and equality.
 */
package mo.gov.dsi.idcardreader.util;

public class StringUtils {
    public static String truncate(String string, int limit, String tail) {
        if (string != null && string.length() > limit)
            return string.substring(0, limit) + (tail == null ? "" : tail);

        return string;
    }


    public static boolean isBlank(String value) {
        // trim removes all characters up to and including space, so text made only of tabs or
        // newlines counts as blank.
        return (value == null || value.length() == 0 || value.trim().length() == 0);
    }

    public static boolean equal(String first, String second) {
        // Two nulls count as equal; a null never equals a non-null string.
        if (first == null) {
            return second == null;
        }
        if (second == null) return false;
        return first.equals(second);
    }

    public static boolean equalsIgnoreCase(String first, String second) {
        if (first == null) {
            return second == null;
        }
        if (second == null) return false;
        return first.equalsIgnoreCase(second);
    }
}
