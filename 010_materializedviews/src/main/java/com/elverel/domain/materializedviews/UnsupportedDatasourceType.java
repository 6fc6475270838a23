/*
 * Lists data source types, each paired with a string that getValue returns; the single constant's
 * string equals its own name.
 */
package com.elverel.domain.materializedviews;

public enum UnsupportedDatasourceType {
    EncryptedExtract("EncryptedExtract");

    private String m_value;

    UnsupportedDatasourceType(String value) {
        m_value = value;
    }

    public String getValue() {
        return m_value;
    }
}
