/*
 * Percent-encodes and decodes URL text as UTF-8; encoding writes a space as "+", and decoding
 * turns "+" back into a space.
 */
package com.elverel.utils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class EncodingUtils {

    private EncodingUtils() {
    }

    public static String urlEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    public static String urlDecode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
