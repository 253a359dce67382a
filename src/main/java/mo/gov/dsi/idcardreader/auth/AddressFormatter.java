package mo.gov.dsi.idcardreader.auth;

import android.annotation.SuppressLint;

/** a small address assembler */
@SuppressLint({ "DefaultLocale" })
public class AddressFormatter {

  // Repeats until no leading prefix is left, so "--5" gives "5"; the length check stops an empty
  // prefix from looping forever.
  private static String stripPrefixes(String s, String prefix) {
    s = nullToEmpty(s);
    while (s.startsWith(prefix) && s.length() > 0) {
      s = removePrefix(s, prefix);
    }
    return s;
  }

  /** joins the parts with spaces; a part starting with "$skipSpaces:" is appended without the space before it */
  private static String joinParts(String[] parts) {

    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < parts.length; i++) {
      String value = parts[i];
      if (value.startsWith("$skipSpaces:")) {
        // 12 is the length of "$skipSpaces:", so only the marker is cut off.
        value = value.substring(12);
        // Trimming the buffer drops the space added after the previous part, gluing this part to
        // it.
        sb = new StringBuffer(sb.toString().trim());
      }
      // Blank parts add nothing, so no double spaces appear.
      if (isBlank(value))
        continue;
      sb.append(value.trim());
      sb.append(" ");
    }
    // The result is upper-cased, and the trailing space after the last part is trimmed.
    return sb.toString().trim().toUpperCase();
  }

  /** remove prefix, if missed, returns original */
  private static String removePrefix(String s, String prefix) {
    if (s == null) {
      return s;
    }

    if (s.startsWith(prefix)) {
      return s.substring(prefix.length());
    } else {
      return s;
    }
  }

  private static boolean isBlank(String s) {
    return s == null || s.trim().length() == 0;
  }

  private static String nullToEmpty(String s) {
    if (s == null)
      return "";
    else
      return s;
  }

  /** builds the Chinese form of the address, adding 樓 to the floor when no unit is given */
  public static String formatAddress(
      String region,
      String district,
      String street,
      String number,
      String building,
      String floor,
      String unit,
      String remark) {

    // The floor gets 樓 only when there is no unit and it doesn't already end in 樓; with a unit,
    // floor and unit form e.g. "3-A".
    if (isBlank(unit) && floor != null && floor.trim().length() > 0 && !floor.trim().endsWith("樓")) {
      floor = floor + "樓";
    }

    String s =
        nullToEmpty(street)
            + (isBlank(number) ? "" : number + "號")
            + nullToEmpty(building)
            + nullToEmpty(floor)
            + (isBlank(unit) ? "" : "-" + unit)
            + (isBlank(remark) ? "" : "(" + remark + ")");

    // Strips leading dashes, left when only the unit is given. The district goes first, then the
    // region before it; a null district adds nothing.
    s = nullToEmpty(district) + stripPrefixes(s.trim(), "-");

    if (!isBlank(region)) {
      s = region + s.trim();
    }

    return s;
  }

  public static String formatAddressLine(
      String region,
      String district,
      String street,
      String number,
      String building,
      String floor,
      String unit,
      String remark) {

    // Same rule as the Chinese form, with " ANDAR" added to the floor.
    if (isBlank(unit) && floor != null && floor.trim().length() > 0 && !floor.trim().endsWith("ANDAR")) {
      floor = floor + " ANDAR";
    }

    String s =
        joinParts(
            new String[] {
              nullToEmpty(street),
              isBlank(number) ? "" : " No." + number,
              nullToEmpty(building),
              nullToEmpty(floor),
              isBlank(unit) ? "" : "$skipSpaces:-" + unit,
              isBlank(remark) ? "" : remark,
              isBlank(district) ? "" : "$skipSpaces:, " + district
            });

    if (!isBlank(region)) {
      // The region is upper-cased here and added after the district.
      s = s.trim() + ", " + region.toUpperCase();
    }

    return s.trim();
  }
}
