package com.elverel.auth;

import java.security.MessageDigest;

public final class SecurityUtils {

    private SecurityUtils() {
    }

    /**
     * Compares in a time that does not depend on where the arrays differ.
     */
    public static boolean slowEquals(byte[] a, byte[] b) {
        return MessageDigest.isEqual(a, b);
    }
}
