package com.elverel.utils;

import java.util.UUID;
import java.util.regex.Pattern;

/**
 * LUIDs are UUIDs in their canonical 8-4-4-4-12 hex form.
 */
public final class LUIDValidator {

    private static final Pattern LUID = Pattern.compile(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    private LUIDValidator() {
    }

    /**
     * @return the UUID, or null when the value is not a LUID
     */
    public static UUID parseLuid(String luid) {
        return luid != null && LUID.matcher(luid).matches() ? UUID.fromString(luid) : null;
    }
}
