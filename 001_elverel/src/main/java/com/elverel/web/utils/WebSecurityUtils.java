package com.elverel.web.utils;

import java.net.URI;
import java.net.URISyntaxException;

public final class WebSecurityUtils {

    private WebSecurityUtils() {
    }

    /**
     * True for a URL relative to this server: no scheme ("javascript:", "http:"), no host
     * ("//host"), no backslashes that a browser might read as slashes.
     */
    public static boolean isValidRelativeURL(String url) {
        if (url.contains("\\") || url.startsWith("//")) {
            return false;
        }
        try {
            URI uri = new URI(url.trim());
            return uri.getScheme() == null && uri.getRawAuthority() == null;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
