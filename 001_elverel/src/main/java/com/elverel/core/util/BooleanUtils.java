package com.elverel.core.util;

public final class BooleanUtils {

    private BooleanUtils() {
    }

    /**
     * Reads true/yes/1 and false/no/0, ignoring case and surrounding blanks; anything else gives
     * the default.
     */
    public static Boolean toBool(String value, Boolean defaultValue) {
        String v = value == null ? "" : value.trim().toLowerCase();
        switch (v) {
            case "true": case "yes": case "1":
                return Boolean.TRUE;
            case "false": case "no": case "0":
                return Boolean.FALSE;
            default:
                return defaultValue;
        }
    }
}
