/*
 * Request-access options, each keyed by a numeric id, with a lookup from an id back to its
 * constant.
 */
package com.elverel.domain.site;

/**
 * Request Access values.
 */
public enum RequestAccess {
    ON(0, "On"),
    OFF(1, "Off"),
    CUSTOM_NOTE(2, "Custom_Note");

    private final int m_id;

    private RequestAccess(int id, String name) {
        m_id = id;
    }

    public int getId() {
        return m_id;
    }

    /**
     * Scans the constants in declaration order. An id with no constant, for example 3, throws
     * IllegalArgumentException rather than returning null.
     */
    public static RequestAccess getRequestAccessFromId(int id) {
        for (RequestAccess r : RequestAccess.values()) {
            if (r.getId() == id) {
                return r;
            }
        }
        throw new IllegalArgumentException("invalid request access id " + id);
    }

}
