/*
 * Holds three theme colour ints in static fields shared across the process; the setters overwrite
 * them, and any colour never set stays 0.
 */
package com.telroren.logipol.android.util;

public class ColorResources
{

    public static int colorPrimary;
    public static int colorPrimaryDark;
    public static int colorAccent;

    public ColorResources() {}


    public static void setColorPrimary(int value) {
        colorPrimary = value;
    }
    public static void setColorPrimaryDark(int value) {
        colorPrimaryDark = value;
    }
    public static void setColorAccent(int value) {
        colorAccent = value;
    }

}
