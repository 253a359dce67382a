package mo.gov.dsi.idcardreader.auth;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.helper.DialogHelper;
import mo.gov.dsi.idcardreader.util.StringUtils;

/**
 * Small helpers of the card reading and address screens.
 */
public class AddressUtils {

    public static String getClientVersion(Context context) {
        return context.getString(R.string.app_version);
    }

    /**
     * The greeting put before the user's name in the screen headers.
     */
    public static String getGreeting(Context context) {
        return context.getString(R.string.greeting);
    }

    public static boolean isPresent(String value) {
        return !StringUtils.isBlank(value);
    }

    /**
     * Text without Chinese characters is taken as a Portuguese address.
     */
    public static boolean isPortuguese(String text) {
        // Only the basic CJK Unified Ideographs block counts, checked per UTF-16 char. Empty text
        // therefore counts as Portuguese, as do ideographs outside that block.
        for (char c : text.toCharArray()) {
            if (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) {
                return false;
            }
        }
        return true;
    }

    /**
     * An alert with an OK button; the stack, when given, follows the message.
     */
    public static void showMessageDialog(Context context, String title, String message, String stack) {
        // A blank stack leaves the message unchanged.
        DialogHelper.showAlertDialog(context, title,
                StringUtils.isBlank(stack) ? message : message + "\n" + stack, 0, 0, null);
    }

    /**
     * A card is read only while this app is in the foreground; otherwise another app holds NFC.
     */
    public static boolean canReadCard(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        // The system may return null here, which is treated as not in the foreground.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only the process named after the package decides. If no such process is listed, the
            // result is false.
            if (process.processName.equals(context.getPackageName())) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }
}
