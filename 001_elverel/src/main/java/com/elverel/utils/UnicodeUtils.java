package com.elverel.utils;

public final class UnicodeUtils {

    private UnicodeUtils() {
    }

    /**
     * The number of characters (code points), a surrogate pair counting once.
     */
    public static int getUnicodeCharacterCount(String value) {
        return value.codePointCount(0, value.length());
    }

    /**
     * True when the text holds no control, format, unassigned or surrogate-fragment characters.
     */
    public static boolean isPrintableString(String value) {
        return value.codePoints().allMatch(c -> {
            int type = Character.getType(c);
            return type != Character.CONTROL && type != Character.FORMAT && type != Character.UNASSIGNED
                    && type != Character.SURROGATE && type != Character.PRIVATE_USE;
        });
    }
}
