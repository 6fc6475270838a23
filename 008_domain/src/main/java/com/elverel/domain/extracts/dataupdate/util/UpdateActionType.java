/*
 * Lists the kinds of data-update action, each with a lowercase code that of() turns back into its
 * constant.
 */
package com.elverel.domain.extracts.dataupdate.util;

import java.util.stream.Stream;

public enum UpdateActionType {
    INSERT("insert"),
    UPDATE("update"),
    UPSERT("upsert"),
    REPLACE("replace"),
    DELETE("delete");

    private String m_actionType;

    UpdateActionType(String actionType) {
        m_actionType = actionType;
    }

    public String getActionType() {
        return m_actionType;
    }

    /**
     * Matches codes exactly and case-sensitively: "upsert" gives UPSERT, while "UPSERT" or null
     * throws IllegalArgumentException.
     */
    public static UpdateActionType of(String action) {
        return Stream.of(UpdateActionType.values())
            .filter(c -> c.getActionType().equals(action))
            .findFirst()
            .orElseThrow(IllegalArgumentException::new);
    }
}
