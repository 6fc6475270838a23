/*
 * Names the types a constant in a data-update condition can have, each mapped to and from a
 * lowercase code.
 */
package com.elverel.domain.extracts.dataupdate.util;

import java.util.stream.Stream;

public enum ConstType {
    BOOLEAN("boolean"),
    INTEGER("integer"),
    DOUBLE("double"),
    STRING("string"),
    DATETIME("datetime");

    private String m_type;

    ConstType(String type) {
        m_type = type;
    }

    public String getType() {
        return m_type;
    }

    /**
     * Compares codes exactly: "string" gives STRING, while "String" or null throws
     * IllegalArgumentException.
     */
    public static ConstType of(String type) {
        return Stream.of(ConstType.values())
            .filter(c -> c.getType().equals(type))
            .findFirst()
            .orElseThrow(IllegalArgumentException::new);
    }
}
