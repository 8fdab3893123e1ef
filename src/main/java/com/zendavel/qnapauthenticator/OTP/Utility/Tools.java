// Small helpers of the one-time code screens.
package com.zendavel.qnapauthenticator.OTP.Utility;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

public class Tools {

    /**
     * Puts the text on the clipboard, marked sensitive where the system supports it so the
     * clipboard preview does not show the code.
     */
    public static void copyToClipboard(Context context, String text) {
        if (context == null || text == null) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return;
        }
        ClipData clip = ClipData.newPlainText("code", text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PersistableBundle extras = new PersistableBundle();
            extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(extras);
        }
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Splits the token into groups of chunkSize separated by spaces, e.g. "123456" with 3 gives
     * "123 456" and "12345678" gives "123 456 78".
     */
    public static String formatToken(String token, int chunkSize) {
        if (token == null) {
            return "";
        }
        if (chunkSize <= 0) {
            return token;
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < token.length(); i += chunkSize) {
            if (i > 0) {
                result.append(' ');
            }
            result.append(token, i, Math.min(i + chunkSize, token.length()));
        }
        return result.toString();
    }
}
