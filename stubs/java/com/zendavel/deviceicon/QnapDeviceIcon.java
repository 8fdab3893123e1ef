// Stand-in for the maker's library class QnapDeviceIcon (not available): written from its callers.
package com.zendavel.deviceicon;

import android.content.Context;

import com.zendavel.deviceicon.imp.IconData;
import com.zendavel.deviceicon.imp.Setting;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps a NAS model name to its icon. The icon set is built in (a plain placeholder): a NAS box
 * drawn as SVG with one drive bay per bay count in the model name (the first digit after the
 * series, e.g. 4 for "TS-453D"; 2 when unknown), in the light or dark colour style.
 */
public class QnapDeviceIcon {
    private static final Pattern BAY_COUNT = Pattern.compile("^[A-Za-z]+-?[A-Za-z]*(\\d)");
    private static volatile Context sContext;
    private static volatile String sColorStyle = "light";
    private static volatile boolean sChina = false;

    public static void initContext(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Region of the icon server; the built-in set is the same for both. */
    public static void setChina(boolean china) {
        sChina = china;
    }

    /** Icon kinds 1 and 2 come with the built-in set, so there is nothing to download. */
    public static void checkUpdate(int iconType) {
    }

    /** "light" or "dark". */
    public static void setColorStyle(String colorStyle) {
        sColorStyle = "dark".equalsIgnoreCase(colorStyle) ? "dark" : "light";
    }

    public static String getCurrentStyleColorString() {
        return sColorStyle;
    }

    /** A description of the icon settings while the icon debug mode is on, else null. */
    public static String getDebugConfig() {
        Context context = sContext;
        if (context == null || !Setting.isNASIconDebugMode(context)) {
            return null;
        }
        return "style=" + sColorStyle + ", china=" + sChina + ", set=built-in";
    }

    public static IconData getIconData(String modelName, String colorStyle) {
        String model = modelName == null ? "" : modelName.trim().toUpperCase(Locale.ROOT);
        int bays = 2;
        Matcher matcher = BAY_COUNT.matcher(model);
        if (matcher.find()) {
            bays = Math.max(1, Math.min(8, Integer.parseInt(matcher.group(1))));
        }
        boolean dark = "dark".equalsIgnoreCase(colorStyle);
        String body = dark ? "#D5D9E0" : "#3A4150";
        String bay = "#8A93A3";
        String led = "#2FB5F0";
        StringBuilder svg = new StringBuilder();
        svg.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"96\" height=\"96\" viewBox=\"0 0 96 96\">");
        svg.append("<rect x=\"12\" y=\"14\" width=\"72\" height=\"68\" rx=\"8\" fill=\"").append(body).append("\"/>");
        float slot = 60f / bays;
        for (int i = 0; i < bays; i++) {
            float x = 18 + i * slot;
            svg.append("<rect x=\"").append(x).append("\" y=\"24\" width=\"").append(slot - 3)
                    .append("\" height=\"44\" rx=\"2\" fill=\"").append(bay).append("\"/>");
        }
        svg.append("<circle cx=\"22\" cy=\"75\" r=\"2.5\" fill=\"").append(led).append("\"/>");
        svg.append("</svg>");
        return new IconData(model, dark ? "dark" : "light", svg.toString());
    }
}
