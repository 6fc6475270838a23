/*
 * Pairs a ConstType with a value kept as text. Nothing here parses the value or checks it against
 * the type, so INTEGER with "abc" is accepted.
 */
package com.elverel.domain.extracts.dataupdate.util;

public class HyperDataUpdateConstCondition {

    private ConstType m_type;
    private String m_value;

    public HyperDataUpdateConstCondition() {
    }

    public HyperDataUpdateConstCondition(
        ConstType type,
        String value
    ) {
        m_type = type;
        m_value = value;
    }

    public ConstType getType() {
        return m_type;
    }

    public HyperDataUpdateConstCondition setType(ConstType type) {
        m_type = type;
        return this;
    }

    public String getValue() {
        return m_value;
    }

    public HyperDataUpdateConstCondition setValue(String value) {
        m_value = value;
        return this;
    }

}
